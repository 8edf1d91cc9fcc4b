/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_DEPRE_EDIT
}
