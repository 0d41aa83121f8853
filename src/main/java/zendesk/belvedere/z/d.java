/*
 * Holds only four compile-time int constants, each two above the one before, with no methods or
 * state.
 */
package zendesk.belvedere.z;

// Resource identifiers.
public final class d {
    public static final int a = 2131165271;
    public static final int b = 2131165273;
    public static final int c = 2131165275;
    public static final int d = 2131165277;
}
