package core.app.model;

/**
 * A viewer blocked from a live video's chat, as stored in the realtime database.
 */
public class BlockedUser {
    public String name = "";
    public String email = "";
}
