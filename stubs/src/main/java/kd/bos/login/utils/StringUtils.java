/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.login.utils;

/** The same text checks as kd.bos.util.StringUtils. */
public class StringUtils extends kd.bos.util.StringUtils {
}
