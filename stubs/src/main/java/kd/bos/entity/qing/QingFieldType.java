/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.entity.qing;

public enum QingFieldType {
    Boolean(3), Date(4), DateTime(5), Int(2), Number(1), String(0);

    private final int number;

    QingFieldType(int number) {
        this.number = number;
    }

    public int toNumber() {
        return number;
    }
}
