/*
 * Shared base and helpers: both NLS overloads return their argument unchanged, and run, dispose
 * and compare are no-op defaults that subclasses override.
 */
package mojo;

public class Base {
    /**
     * Localisation lookup. The tree ships no translation table, so a text is its own translation.
     */
    public static String NLS(String text) {
        return text;
    }

    public static String[] NLS(String[] texts) {
        return texts;
    }

    /**
     * Unit of work queued through Platform.addPending.
     */
    public void run() {
    }

    public void dispose() {
    }

    public int compare(Object a, Object b) {
        return 0;
    }
}
