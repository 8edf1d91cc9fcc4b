/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {
    boolean isFromImport();
}
