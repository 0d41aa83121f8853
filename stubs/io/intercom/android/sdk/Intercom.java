package io.intercom.android.sdk;

/**
 * Stand-in for the Intercom messenger SDK (not served): keeps the launcher visibility the app sets.
 */
public class Intercom {

    public enum Visibility { VISIBLE, GONE }

    private static final Intercom client = new Intercom();
    private Visibility launcherVisibility = Visibility.VISIBLE;

    public static Intercom client() {
        return client;
    }

    public void setLauncherVisibility(Visibility visibility) {
        launcherVisibility = visibility;
    }
}
