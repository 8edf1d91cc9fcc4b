/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** The reduced type of a referenced basedata object. */
public class RefEntityType extends BasedataEntityType {
    public RefEntityType() {
    }

    public RefEntityType(String name) {
        super(name);
    }
}
