/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.org.model;

public enum OrgTreeBuildType {
    FILL_HIDDEN_PARENT_ALL;
}
