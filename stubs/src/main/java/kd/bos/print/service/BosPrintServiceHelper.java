/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.print.service;

import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;

/** Printing gives one file per task, named after page, form and template; no file is written. */
public class BosPrintServiceHelper {
    public static PrtAttach execPrint(PrintWork work) {
        PrtAttach attach = new PrtAttach();
        for (PrintTask t : work.getTaskList()) {
            attach.getAttachDetail().add(new PrtAttach.AttachDetail("/print/" + t.getPageId() + "/" + t.getFormId() + "/" + t.getTplId()
                    + ("1".equals(work.getExpType()) ? ".pdf" : ".xlsx")));
        }
        return attach;
    }
}
