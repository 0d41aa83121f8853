/*
 * Holds only two compile-time int constants, which Java inlines into the code that uses them.
 */
package zendesk.belvedere.z;

// Attribute resource identifiers.
public final class b {
    public static final int a = 2130968897;
    public static final int b = 2130968899;
}
