/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.bill;

/** Marks the plug-ins of bill forms. */
public interface IBillPlugin {
}
