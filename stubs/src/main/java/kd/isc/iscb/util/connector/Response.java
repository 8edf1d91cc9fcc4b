/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.isc.iscb.util.connector;

/** What a target data handler answers: the id it saved, how, and an error if any. */
public class Response {
    private final String id;
    private final SaveDataType type;
    private final String error;

    public Response(String id, SaveDataType type, String error) {
        this.id = id;
        this.type = type;
        this.error = error;
    }

    public String getId() { return id; }
    public SaveDataType getType() { return type; }
    public String getError() { return error; }
}
