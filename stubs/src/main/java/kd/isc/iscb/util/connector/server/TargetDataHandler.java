/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.isc.iscb.util.connector.server;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.connector.Response;

/** Saves one record that an integration flow hands over. */
public interface TargetDataHandler {
    Response exec(ConnectorContext connectorContext, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxyUser);
}
