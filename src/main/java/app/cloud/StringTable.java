/*
 * Holds a lazily translated string table. Strings sit in groups, and each entry is passed through
 * Base.NLS the first time it is read and then cached in place. packedInfo, strings and loadedBits
 * must be filled before the first read.
 */
package app.cloud;

import mojo.Base;

public final class StringTable extends Base {

    public static int[]    loadedBits;
    public static int[]    packedInfo;   // stores offset and size of group of strings
    public static String[] strings;

    public static String getString(int groupIndex, int itemIndex) {
        int information = packedInfo[groupIndex];
        // The low 16 bits hold the group's first index and bits 16 to 23 its count. E.g.
        // 0x00030010 means 3 strings starting at 16, so item 2 reads index 18. itemIndex is not
        // checked against the count.
        int index = information & 0xFFFF;
        index += itemIndex;

        String string = strings[index];

        // loadedBits has one bit per string: index 18 is word 0, bit 18, and index 40 is word 1,
        // bit 8.
        int bitIndex = index & 31;
        int wordIndex = index / 32;
        boolean loaded = ((loadedBits[wordIndex] & (1 << bitIndex)) != 0);
        if (!loaded) {
            string = Base.NLS(string);
            // The translation replaces the source string, so NLS runs at most once per index.
            strings[index] = string;
            loadedBits[wordIndex] |= 1 << bitIndex;
        }
        return string;
    }

    public static String[] getStrings(int groupIndex) {
        int information = packedInfo[groupIndex];
        // Builds a new array on every call, filled through getString so each member is translated.
        int length = (information >> 16) & 255;
        String[] array = new String[length];
        for (int j = 0; j < length; j++) {
            array[j] = getString(groupIndex, j);
        }
        return array;
    }

}
