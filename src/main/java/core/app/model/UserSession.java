package core.app.model;

/**
 * The signed-in user (null for a guest): the name the live chat shows, and the default address the
 * checkout starts from.
 */
public class UserSession {
    private static UserSession currentUser;
    public String name = "";
    public Address defaultAddress = new Address();

    public static UserSession getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserSession user) {
        currentUser = user;
    }
}
