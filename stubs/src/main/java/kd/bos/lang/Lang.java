/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.lang;

/** A language of the user interface. */
public enum Lang {
    zh_CN, zh_TW, en_US
}
