/*
 * Static fields only, shared across the program. Nothing here fills or checks them, so each stays
 * null until assigned elsewhere.
 */
package mojo;

/**
 * The game manifest read from the asset "mf" by GameActivity.
 */
public final class Manifest {
    public static String vendor;
    public static String product;
    public static String version;
    /** Display profiles, 8 shorts each. */
    public static short[] keyCodes;
    public static String[] names;
    public static int[] firstValues;
    public static int[] lastValues;
    /** Resource paths, reached through Game.getEntry. */
    public static String[] strings;
    public static String[] aliases;
}
