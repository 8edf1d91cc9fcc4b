/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.url;

public class UrlService {
    /** The address the host is reached at; the stand-in runs locally. */
    public static String getDomainContextUrl() {
        return "http://localhost:8080/ierp";
    }
}
