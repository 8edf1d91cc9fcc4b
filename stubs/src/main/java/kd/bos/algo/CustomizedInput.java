/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input {
    Iterator<Object[]> createIterator();

    void close();

    RowMeta getRowMeta();
}
