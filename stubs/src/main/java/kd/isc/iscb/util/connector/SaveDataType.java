/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.isc.iscb.util.connector;

public enum SaveDataType {
    SAVE;
}
