/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.orm;

public class ORMHint {
    public enum JoinHint {
        INNER, LEFT, RIGHT, FULL
    }
}
