/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {
    InputStream getInputStream(String path);

    void upload(String path, byte[] content);
}
