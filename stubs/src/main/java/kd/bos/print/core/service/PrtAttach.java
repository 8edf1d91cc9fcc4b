/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

/** The files a print produced. */
public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() { return attachDetail; }

    public static class AttachDetail {
        private final String filePath;

        public AttachDetail(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() { return filePath; }
    }
}
