/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.list;

import java.util.ArrayList;

/** The primary keys a list is limited to when opened for a linked query. */
public class LinkQueryPkIdCollection extends ArrayList<Object> {
    public void addLinkQueryPkId(Object pkId) {
        add(pkId);
    }
}
