/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.servicehelper.image;

import java.util.ArrayList;
import java.util.List;

import kd.bos.image.pojo.ImageInfo;

/** Image records kept in memory. */
public class ImageServiceHelper {
    private static final List<ImageInfo> IMAGES = new ArrayList<>();

    public static void createImageInfoBatchAsyn(List<ImageInfo> infos) {
        synchronized (IMAGES) {
            IMAGES.addAll(infos);
        }
    }

    public static List<ImageInfo> getImageInfos() {
        synchronized (IMAGES) {
            return new ArrayList<>(IMAGES);
        }
    }
}
