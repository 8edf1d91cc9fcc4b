/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
