/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public class JSONUtils {
    public static String toString(Object o) throws IOException {
        return JSON.toJSONString(o);
    }

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return JSON.parseObject(json, cls);
    }
}
