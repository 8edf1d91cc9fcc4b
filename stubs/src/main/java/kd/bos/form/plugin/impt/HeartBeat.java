/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.plugin.impt;

/** Tells the import service that the reading thread is alive. */
public class HeartBeat {
    private long lastBeat;

    public void refresh() {
        lastBeat = System.currentTimeMillis();
    }

    public long getLastBeat() {
        return lastBeat;
    }
}
