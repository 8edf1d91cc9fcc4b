/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.db;

import java.sql.ResultSet;

@FunctionalInterface
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
