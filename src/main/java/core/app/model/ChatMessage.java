package core.app.model;

/**
 * A live video chat comment as stored in the realtime database.
 */
public class ChatMessage {
    public String name = "";
    public String email = "";
    public String appName = "";
    public String message = "";
    /** "Owner" for the merchant's own messages. */
    public String userType = "";
    public long timestamp;

    public ChatMessage() {
    }

    public ChatMessage(String name, String email, String appName, String message, String userType, long timestamp) {
        this.name = name;
        this.email = email;
        this.appName = appName;
        this.message = message;
        this.userType = userType;
        this.timestamp = timestamp;
    }
}
