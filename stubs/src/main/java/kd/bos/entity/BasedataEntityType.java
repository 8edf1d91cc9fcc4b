/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity;

/** Basedata: objects with a number and a name. */
public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType() {
    }

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() { return "name"; }
    public String getNumberProperty() { return "number"; }
}
