/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.isc.iscb.util.connector.server;

import java.util.HashMap;
import java.util.Map;

/** The context of an integration call. */
public class ConnectorContext {
    private final Map<String, Object> params = new HashMap<>();

    public Map<String, Object> getParams() { return params; }
}
