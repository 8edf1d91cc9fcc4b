/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Files kept in memory by path; a run uploads them first. */
public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final FileService ATTACHMENTS = new FileService() {
        @Override
        public InputStream getInputStream(String path) {
            byte[] b = FILES.get(path);
            if (b == null) {
                throw new IllegalArgumentException("no file " + path);
            }
            return new ByteArrayInputStream(b);
        }

        @Override
        public void upload(String path, byte[] content) {
            FILES.put(path, content.clone());
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
