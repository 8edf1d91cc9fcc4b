/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form;

public enum ClientMethod {
    ScanQRCode("scanQRCode");

    private final String value;

    ClientMethod(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
