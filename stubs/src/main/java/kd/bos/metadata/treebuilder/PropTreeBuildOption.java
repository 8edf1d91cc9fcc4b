/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
    private boolean onlyPhysicsField;
    private boolean includeChildEntity = true;
    private boolean includeBDRefProp = true;

    public boolean isOnlyPhysicsField() { return onlyPhysicsField; }
    public void setOnlyPhysicsField(boolean b) { this.onlyPhysicsField = b; }
    public boolean isIncludeChildEntity() { return includeChildEntity; }
    public void setIncludeChildEntity(boolean b) { this.includeChildEntity = b; }
    public boolean isIncludeBDRefProp() { return includeBDRefProp; }
    public void setIncludeBDRefProp(boolean b) { this.includeBDRefProp = b; }
}
