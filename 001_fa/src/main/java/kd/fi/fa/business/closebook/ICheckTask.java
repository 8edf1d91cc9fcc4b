/*
 * Marker for close-book tasks; because it extends the raw Callable, callers cast the result.
 */
package kd.fi.fa.business.closebook;

import java.util.concurrent.Callable;

public interface ICheckTask extends Callable {

}
