/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.validate;

/** Bill status: A saved, B submitted, C audited, D abandoned. */
public enum BillStatus {
    A, B, C, D, E, F, G
}
