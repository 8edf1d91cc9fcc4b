/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** The card-style entry of mobile forms. */
public class CardEntry extends EntryGrid {
    public CardEntry(String key) {
        super(key);
    }
}
