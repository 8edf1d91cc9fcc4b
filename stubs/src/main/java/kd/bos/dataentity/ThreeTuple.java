/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity;

public class ThreeTuple<T1, T2, T3> {
    public T1 item1;
    public T2 item2;
    public T3 item3;

    public ThreeTuple(T1 item1, T2 item2, T3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }

    public T1 getItem1() { return item1; }
    public T2 getItem2() { return item2; }
    public T3 getItem3() { return item3; }
}
