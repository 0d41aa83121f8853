package core.app.model;

/**
 * The signed-in user (null for a guest), with the default address the checkout starts from.
 */
public class UserSession {
    private static UserSession currentUser;
    public Address defaultAddress = new Address();

    public static UserSession getCurrentUser() {
        return currentUser;
    }

    public static void setCurrentUser(UserSession user) {
        currentUser = user;
    }
}
