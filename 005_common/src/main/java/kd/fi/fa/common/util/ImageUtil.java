/*
 * Turns a stored image path into a full address under the domain context URL.
 */
package kd.fi.fa.common.util;

import kd.bos.url.UrlService;

/**
 * 图片路径工具
 */
public class ImageUtil {

    /**
     * 把图片字段中保存的相对路径转为可访问的完整地址；空路径和已是完整地址的原样返回
     */
    public static String getImageTruePath(String path) {
        if (path == null || path.trim().isEmpty() || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String rootUrl = UrlService.getDomainContextUrl();
        // A trailing slash on the root is dropped, and one is added before a path that lacks its
        // own, so "a.png" and "/a.png" both give root + "/a.png".
        if (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        return path.startsWith("/") ? rootUrl + path : rootUrl + "/" + path;
    }
}
