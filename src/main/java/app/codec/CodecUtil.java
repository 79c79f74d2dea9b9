package app.codec;

import android.app.PendingIntent;

import app.core.IntBuffer;
import app.core.JsonNumbers;
import app.core.ObjectHashMap;
import app.core.ObjectList;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import app.setup.ComponentConfig;
import app.tasks.Component;
import com.google.android.gms.tasks.TaskCompletionSource;
import app.text.TextUtil;

import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Set;

import mojo.Base;
import mojo.Game;
import mojo.Platform;
import mojo.SpriteItem;

public class CodecUtil
implements Component {
    public static final int[] EMPTY_INTS = new int[0];
    public static final Object[] EMPTY_OBJECTS = new Object[0];
    public static char[] URL_SAFE_ALPHABET;
    public static char[] STANDARD_ALPHABET;
    public static byte[] DECODE_TABLE;
    public static int flags;

    public static int medianOfThree(Base base, Object[] items, int first, int middle, int last) {
        Object firstItem = items[first];
        Object middleItem = items[middle];
        Object lastItem = items[last];
        int firstToMiddle = base.compare(firstItem, middleItem);
        int middleToLast = base.compare(middleItem, lastItem);
        if (firstToMiddle < 0) {
            if (middleToLast < 0) {
                return middle;
            }
            if (base.compare(firstItem, lastItem) >= 0) return first;
            return last;
        }
        if (middleToLast > 0) {
            return middle;
        }
        if (base.compare(firstItem, lastItem) <= 0) return first;
        return last;
    }

    public static byte[] base64Decode(String text) {
        CodecUtil.initBase64Tables();
        byte[] table = DECODE_TABLE;
        int length;
        for (length = text.length(); length > 0 && text.charAt(length - 1) == '='; --length) {
        }
        int tail = Math.min(3, 4 - (length & 3));
        int groups = length / 4;
        byte[] out = new byte[3 - tail + groups * 3];
        int index = 0;
        int pos = 0;
        while (groups > 0) {
            byte b1 = table[255 & text.charAt(index++)];
            byte b2 = table[255 & text.charAt(index++)];
            byte b3 = table[255 & text.charAt(index++)];
            byte b4 = table[255 & text.charAt(index++)];
            out[pos++] = (byte)(b1 << 2 & 252 | b2 >> 4 & 3);
            out[pos++] = (byte)(b2 << 4 & 240 | b3 >> 2 & 15);
            out[pos++] = (byte)(b3 << 6 & 192 | b4 & 63);
            --groups;
        }
        if (tail == 1) {
            byte b1 = table[255 & text.charAt(index)];
            byte b2 = table[255 & text.charAt(index + 1)];
            byte b3 = table[255 & text.charAt(index + 2)];
            out[pos] = (byte)(b1 << 2 & 252 | 3 & b2 >> 4);
            out[pos + 1] = (byte)(b3 >> 2 & 15 | b2 << 4 & 240);
        } else if (tail == 2) {
            byte b1 = table[255 & text.charAt(index)];
            out[pos] = (byte)(table[255 & text.charAt(index + 1)] >> 4 & 3 | b1 << 2 & 252);
        }
        return out;
    }

    // Unpadded base64 with the URL-safe alphabet.
    public static String base64Encode(byte[] data, int length) {
        CodecUtil.initBase64Tables();
        char[] alphabet = URL_SAFE_ALPHABET;
        char[] out = new char[(length + 2) / 3 * 4];
        int groups = length / 3;
        int index = 0;
        int pos = 0;
        while (groups > 0) {
            byte b1 = data[index++];
            byte b2 = data[index++];
            byte b3 = data[index++];
            out[pos++] = alphabet[63 & b1 >> 2];
            out[pos++] = alphabet[(b1 << 4 & 48) + (b2 >> 4 & 15)];
            out[pos++] = alphabet[(b2 << 2 & 60) + (b3 >> 6 & 3)];
            out[pos++] = alphabet[63 & b3];
            --groups;
        }
        int rest = length - index;
        if (rest == 1) {
            byte b1 = data[index];
            out[pos++] = alphabet[63 & b1 >> 2];
            out[pos++] = alphabet[b1 << 4 & 48];
        } else if (rest == 2) {
            byte b1 = data[index];
            byte b2 = data[index + 1];
            out[pos++] = alphabet[63 & b1 >> 2];
            out[pos++] = alphabet[(b1 << 4 & 48) + (b2 >> 4 & 15)];
            out[pos++] = alphabet[b2 << 2 & 60];
        }
        return new String(out, 0, pos);
    }

    public static void initBase64Tables() {
        if (DECODE_TABLE != null) {
            return;
        }
        STANDARD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        DECODE_TABLE = new byte[256];
        int n = 0;
        while (n < 255) {
            CodecUtil.DECODE_TABLE[n] = -1;
            ++n;
        }
        n = 0;
        while (n < 64) {
            CodecUtil.DECODE_TABLE[CodecUtil.STANDARD_ALPHABET[n]] = (byte)n;
            ++n;
        }
        URL_SAFE_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
        CodecUtil.URL_SAFE_ALPHABET[62] = 45;
        CodecUtil.URL_SAFE_ALPHABET[63] = 95;
        CodecUtil.DECODE_TABLE[45] = 62;
        CodecUtil.DECODE_TABLE[95] = 63;
        CodecUtil.DECODE_TABLE[32] = -2;
        CodecUtil.DECODE_TABLE[10] = -2;
        CodecUtil.DECODE_TABLE[13] = -2;
        CodecUtil.DECODE_TABLE[9] = -2;
    }

    public static void checkPositionIndexes(int start, int end, int size) {
        if (start < 0 || end < start || end > size) {
            String message;
            if (start < 0 || start > size) {
                message = CodecUtil.formatCheckIndexMessage("start index", start, size);
            } else if (end < 0 || end > size) {
                message = CodecUtil.formatCheckIndexMessage("end index", end, size);
            } else {
                message = StringFormat.format("end index (%s) must not be less than start index (%s)", new Object[]{end, start});
            }
            throw new IndexOutOfBoundsException(message);
        }
    }

    public static String formatCheckIndexMessage(String description, int index, int size) {
        if (index < 0) {
            return StringFormat.format("%s (%s) must not be negative", new Object[]{description, index});
        }
        if (size >= 0) {
            return StringFormat.format("%s (%s) must not be greater than size (%s)", new Object[]{description, index, size});
        }
        throw new IllegalArgumentException(TextUtil.concat("negative size: ", size));
    }

    public static void checkElementIndex(int index, int size) {
        if (index >= 0 && index < size) {
            return;
        }
        String message;
        if (index >= 0) {
            if (size < 0) {
                throw new IllegalArgumentException(TextUtil.concat("negative size: ", size));
            }
            message = StringFormat.format("%s (%s) must be less than size (%s)", new Object[]{"index", index, size});
        } else {
            message = StringFormat.format("%s (%s) must not be negative", new Object[]{"index", index});
        }
        throw new IndexOutOfBoundsException(message);
    }

    public static void checkPositionIndex(int index, int size) {
        if (index < 0 || index > size) {
            throw new IndexOutOfBoundsException(CodecUtil.formatCheckIndexMessage("index", index, size));
        }
    }

    // Writes a value as indented JSON.
    public static void writeValue(IntBuffer out, int depth, Object value) {
        if (value == null) {
            out.append("null");
            return;
        }
        if (value instanceof String) {
            CodecUtil.writeString(out, Platform.toStringSafe(value));
            return;
        }
        if (value instanceof Boolean) {
            out.append((Boolean)value ? "true" : "false");
            return;
        }
        if (value instanceof Byte) {
            out.appendInt(((Byte)value).byteValue());
            return;
        }
        if (value instanceof Short) {
            out.appendInt(((Short)value).shortValue());
            return;
        }
        if (value instanceof Integer) {
            out.appendInt((Integer)value);
            return;
        }
        if (value instanceof Long) {
            long number = (Long)value;
            char[] digits = JsonNumbers.DIGITS;
            if (number <= 0L) {
                if (number == Long.MIN_VALUE) {
                    out.append("-9223372036854775808");
                    return;
                }
                if (number == 0L) {
                    out.appendChar('0');
                    return;
                }
                number = -number;
                out.appendChar('-');
            }
            int place = 1;
            // find the number of decimal digits
            for (; place < 19 && number >= JsonNumbers.POWERS_OF_TEN[place]; ++place) {
            }
            while (--place >= 0) {
                long power = JsonNumbers.POWERS_OF_TEN[place];
                int digit = (int)(number / power);
                number -= digit * power;
                out.appendChar(digits[digit]);
            }
            return;
        }
        if (value instanceof Float) {
            String text = Platform.toStringSafe(value);
            // drop trailing zeros of a plain decimal
            if (text.indexOf('.') > 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
                int length = text.length();
                int last;
                for (last = length - 1; last > 0 && text.charAt(last) == '0'; --last) {
                }
                int end = (text.charAt(last) == '.' ? last - 1 : last) + 1;
                if (end < length) {
                    text = text.substring(0, end);
                }
            }
            out.append(text);
            return;
        }
        if (value instanceof ObjectHashMap) {
            ObjectHashMap map = (ObjectHashMap)value;
            if (map.size != 0) {
                out.appendChar('{');
                int inner = depth + 1;
                CodecUtil.writeIndent(out, inner);
                int size = map.size;
                Object[] keys = new Object[size];
                int count = 0;
                for (int i = 0; i < map.keys.length; ++i) {
                    Object key = map.keys[i];
                    if (key != null) {
                        keys[count++] = key;
                    }
                }
                Object firstKey = keys[0];
                CodecUtil.writeString(out, Platform.toStringSafe(firstKey));
                out.appendChar(':');
                CodecUtil.writeValue(out, inner, map.get(firstKey));
                for (int i = 1; i < size; ++i) {
                    out.appendChar(',');
                    CodecUtil.writeIndent(out, inner);
                    Object entryKey = keys[i];
                    CodecUtil.writeString(out, Platform.toStringSafe(entryKey));
                    out.appendChar(':');
                    CodecUtil.writeValue(out, inner, map.get(entryKey));
                }
                CodecUtil.writeIndent(out, depth);
                out.appendChar('}');
                return;
            }
            out.append("{}");
            return;
        }
        if (!(value instanceof ObjectList)) {
            throw new IllegalArgumentException();
        }
        CodecUtil.writeArray(out, depth, (ObjectList)value);
    }

    public static String optString(ObjectHashMap map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return null;
        }
        return Platform.toStringSafe(value);
    }

    // Percent-encodes the text as modified UTF-8, spaces become '+'.
    public static void writeUrlEncoded(IntBuffer out, String text) {
        int length = text.length();
        for (int i = 0; i < length; ++i) {
            int c = text.charAt(i);
            if (c == ' ') {
                c = '+';
            } else if (!(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                    || c == '-' || c == '_' || c == '.' || c == '*')) {
                if (c < 1 || c > 127) {
                    if (c != 0 && (c < 128 || c > 2047)) {
                        int first = c >> 12 & 15 | 224;
                        int second = c >> 6 & 63 | 128;
                        c = c & 63 | 128;
                        out.appendChar('%');
                        JsonNumbers.appendHex(out, first);
                        out.appendChar('%');
                        JsonNumbers.appendHex(out, second);
                    } else {
                        int first = c >> 6 & 31 | 192;
                        c = c & 63 | 128;
                        out.appendChar('%');
                        JsonNumbers.appendHex(out, first);
                    }
                }
                out.appendChar('%');
                if (c < 16) out.appendChar('0');
                JsonNumbers.appendHex(out, c);
                continue;
            }
            out.appendChar((char)c);
        }
    }

    public static IntBuffer writeArray(IntBuffer out, int depth, ObjectList list) {
        int size = list.size;
        if (size == 0) {
            out.append("[]");
            return out;
        }
        out.appendChar('[');
        int inner = depth + 1;
        CodecUtil.writeIndent(out, inner);
        CodecUtil.writeValue(out, inner, list.elements[0]);
        for (int i = 1; i < size; ++i) {
            out.append(",");
            CodecUtil.writeIndent(out, inner);
            CodecUtil.writeValue(out, inner, list.elements[i]);
        }
        CodecUtil.writeIndent(out, depth);
        out.appendChar(']');
        return out;
    }

    public static int optInt(int fallback, String key, ObjectHashMap map) {
        Object value = map.get(key);
        if (value == null) {
            return fallback;
        }
        if (!(value instanceof Integer)) {
            try {
                long number = JsonNumbers.parseLong(0, value.toString());
                return (int)number;
            }
            catch (NumberFormatException numberFormatException) {
                return fallback;
            }
        }
        return (Integer)value;
    }

    public static void writeIndent(IntBuffer out, int depth) {
        out.appendChar('\n');
        for (int i = 0; i < depth; ++i) {
            out.appendChar('\t');
        }
    }

    // Three-way quicksort; short ranges use insertion sort.
    public static void sort(Base base, Object[] items, int from, int count) {
        if (count <= 7) {
            for (int i = from + 1; i < from + count; ++i) {
                int previous;
                for (int j = i; j > from; j = previous) {
                    previous = j - 1;
                    if (base.compare(items[previous], items[j]) <= 0) {
                        break;
                    }
                    Object item = items[j];
                    items[j] = items[previous];
                    items[previous] = item;
                }
            }
            return;
        }
        int middle = count / 2 + from;
        int end = from + count;
        int last = end - 1;
        int low;
        int high;
        if (count > 40) {
            int step = count / 8;
            int doubleStep = step * 2;
            low = CodecUtil.medianOfThree(base, items, from, from + step, from + doubleStep);
            middle = CodecUtil.medianOfThree(base, items, middle - step, middle, middle + step);
            high = CodecUtil.medianOfThree(base, items, last - doubleStep, last - step, last);
        } else {
            low = from;
            high = last;
        }
        int pivot = CodecUtil.medianOfThree(base, items, low, middle, high);
        Object pivotItem = items[from];
        items[from] = items[pivot];
        items[pivot] = pivotItem;
        int left = from;
        int equalLeft = left;
        int right = last;
        int equalRight = last;
        while (true) {
            if (left <= right) {
                int compare = base.compare(items[left], items[from]);
                if (compare <= 0) {
                    if (compare == 0) {
                        Object swap = items[equalLeft];
                        items[equalLeft] = items[left];
                        items[left] = swap;
                        ++equalLeft;
                    }
                    ++left;
                    continue;
                }
            }
            for (; right >= left; --right) {
                int compare = base.compare(items[right], items[from]);
                if (compare < 0) {
                    break;
                }
                if (compare == 0) {
                    Object swap = items[right];
                    items[right] = items[equalRight];
                    items[equalRight] = swap;
                    --equalRight;
                }
            }
            if (left > right) {
                // move the runs equal to the pivot into the middle
                int lowerSize = left - equalLeft;
                int moves = Math.min(equalLeft - from, lowerSize);
                int source = left - moves;
                int target = from;
                for (; moves > 0; --moves) {
                    Object swap = items[target];
                    items[target] = items[source];
                    items[source] = swap;
                    ++target;
                    ++source;
                }
                int upperSize = equalRight - right;
                int upperMoves = Math.min(upperSize, end - equalRight - 1);
                int upperSource = end - upperMoves;
                for (; upperMoves > 0; --upperMoves) {
                    Object swap = items[left];
                    items[left] = items[upperSource];
                    items[upperSource] = swap;
                    ++left;
                    ++upperSource;
                }
                if (lowerSize > 1) {
                    CodecUtil.sort(base, items, from, lowerSize);
                }
                if (upperSize > 1) {
                    CodecUtil.sort(base, items, end - upperSize, upperSize);
                }
                return;
            }
            Object swap = items[left];
            items[left] = items[right];
            items[right] = swap;
            ++left;
            --right;
        }
    }

    public static void appendMap(StringBuilder builder, HashMap map) {
        builder.append("{");
        boolean first = true;
        for (String key : (Set<String>)map.keySet()) {
            if (!first) {
                builder.append(",");
            }
            String value = (String)map.get(key);
            builder.append("\"");
            builder.append(key.replace("\\", "\\\\").replace("\"", "\\\""));
            builder.append("\":");
            if (value == null) {
                builder.append("null");
            } else {
                builder.append("\"");
                builder.append(value.replace("\\", "\\\\").replace("\"", "\\\""));
                builder.append("\"");
            }
            first = false;
        }
        builder.append("}");
    }

    public static void appendObjectIdentity(Object object, StringBuilder builder) {
        String text;
        if (object == null) {
            text = "null";
        } else {
            String simpleName = object.getClass().getSimpleName();
            if (simpleName.length() <= 0) {
                simpleName = object.getClass().getName();
                int lastDot = simpleName.lastIndexOf('.');
                if (lastDot > 0) {
                    simpleName = simpleName.substring(lastDot + 1);
                }
            }
            builder.append(simpleName);
            builder.append('{');
            text = Integer.toHexString(System.identityHashCode(object));
        }
        builder.append(text);
    }

    public static SpriteItem loadImage(int id) {
        return Platform.loadImage(Game.getEntry(id));
    }

    public static ApiException toException(Status status) {
        if (status.getResolution() == null) return new ApiException(status);
        return new ResolvableApiException(status);
    }

    public static IntBuffer writeString(IntBuffer out, String text) {
        if (text != null && text.length() != 0) {
            int length = text.length();
            out.appendChar('"');
            char previous = '\u0000';
            int i = 0;
            while (i < length) {
                char c = text.charAt(i);
                switch (c) {
                    case '\f': {
                        out.append("\\f");
                        break;
                    }
                    case '\r': {
                        out.append("\\r");
                        break;
                    }
                    case '\"': {
                        out.appendChar('\\');
                        out.appendChar(c);
                        break;
                    }
                    case '/': {
                        if (previous == '<') {
                            out.appendChar('\\');
                        }
                        out.appendChar(c);
                        break;
                    }
                    case '\\': {
                        out.appendChar('\\');
                        out.appendChar(c);
                        break;
                    }
                    case '\b': {
                        out.append("\\b");
                        break;
                    }
                    case '\t': {
                        out.append("\\t");
                        break;
                    }
                    case '\n': {
                        out.append("\\n");
                        break;
                    }
                    default: {
                        if (c < ' ') {
                            out.append("\\u");
                            int before = out.length;
                            JsonNumbers.appendHex(out, c);
                            int after = out.length;
                            int written = after - before;
                            int padding = 4 - written;
                            if (padding <= 0) break;
                            // shift the hex digits right and fill the gap with zeros
                            out.ensureCapacity(after + padding);
                            int start = out.length - written;
                            char[] chars = out.chars;
                            System.arraycopy(chars, start, chars, start + padding, written);
                            out.length += padding;
                            while (padding-- > 0) {
                                out.chars[start] = '0';
                                ++start;
                            }
                            break;
                        }
                        out.appendChar(c);
                        break;
                    }
                }
                ++i;
                previous = c;
            }
            out.appendChar('"');
            return out;
        }
        out.append("\"\"");
        return out;
    }

    public static int binarySearchInts(int[] values, int count, int key) {
        int high = count - 1;
        int low = 0;
        while (low <= high) {
            int middle = low + high >>> 1;
            int value = values[middle];
            if (value < key) {
                low = middle + 1;
                continue;
            }
            if (value <= key) return middle;
            high = middle - 1;
        }
        return ~low;
    }

    public static void reportStatus(int code, TaskCompletionSource callback) {
        String message = CommonStatusCodes.getStatusCodeString(code);
        Status status = new Status(code, message);
        int statusCode = status.getStatusCode();
        // map the status code to its extended counterpart
        int mappedCode;
        switch (statusCode) {
            case 1: mappedCode = 8; break;
            case 2: mappedCode = 26502; break;
            case 3: mappedCode = 26503; break;
            case 4: mappedCode = 26504; break;
            case 5: mappedCode = 26505; break;
            case 6: mappedCode = 26506; break;
            case 7: mappedCode = 26507; break;
            case 8: mappedCode = 26508; break;
            case 9: mappedCode = 26509; break;
            case 500: mappedCode = 26520; break;
            case 1000: mappedCode = 26530; break;
            case 1001: mappedCode = 26531; break;
            case 1002: mappedCode = 26532; break;
            case 1003: mappedCode = 26533; break;
            case 1004: mappedCode = 26534; break;
            case 1005: mappedCode = 26535; break;
            case 1006: mappedCode = 26536; break;
            case 1500: mappedCode = 26540; break;
            case 1501: mappedCode = 26541; break;
            case 2000: mappedCode = 26550; break;
            case 2001: mappedCode = 26551; break;
            case 2002: mappedCode = 26552; break;
            case 3000: mappedCode = 26560; break;
            case 3001: mappedCode = 26561; break;
            case 3002: mappedCode = 26562; break;
            case 3003: mappedCode = 26563; break;
            case 4000: mappedCode = 26570; break;
            case 4001: mappedCode = 26571; break;
            case 4002: mappedCode = 26572; break;
            case 4003: mappedCode = 26573; break;
            case 4004: mappedCode = 26574; break;
            case 4005: mappedCode = 26575; break;
            case 4006: mappedCode = 26576; break;
            case 6000: mappedCode = 26580; break;
            case 6001: mappedCode = 26581; break;
            case 6002: mappedCode = 26582; break;
            case 6003: mappedCode = 26583; break;
            case 6004: mappedCode = 26584; break;
            case 6500: mappedCode = 26590; break;
            case 6501: mappedCode = 26591; break;
            case 6502: mappedCode = 26592; break;
            case 6503: mappedCode = 26593; break;
            case 6504: mappedCode = 26594; break;
            case 6505: mappedCode = 26595; break;
            case 6506: mappedCode = 26596; break;
            case 6507: mappedCode = 26597; break;
            case 7000: mappedCode = 26600; break;
            case 7001: mappedCode = 26601; break;
            case 7002: mappedCode = 26602; break;
            case 7003: mappedCode = 26603; break;
            case 7004: mappedCode = 26604; break;
            case 7005: mappedCode = 26605; break;
            case 7006: mappedCode = 26606; break;
            case 7007: mappedCode = 26607; break;
            case 8000: mappedCode = 26610; break;
            case 8001: mappedCode = 26611; break;
            case 8002: mappedCode = 26612; break;
            case 8003: mappedCode = 26613; break;
            case 9000: mappedCode = 26620; break;
            case 9001: mappedCode = 26621; break;
            case 9002: mappedCode = 26622; break;
            case 9003: mappedCode = 26623; break;
            case 9004: mappedCode = 26624; break;
            case 9006: mappedCode = 26625; break;
            case 9009: mappedCode = 26626; break;
            case 9010: mappedCode = 26627; break;
            case 9011: mappedCode = 26628; break;
            case 9012: mappedCode = 26629; break;
            case 9016: mappedCode = 26630; break;
            case 9017: mappedCode = 26631; break;
            case 9018: mappedCode = 26632; break;
            case 9200: mappedCode = 26650; break;
            case 9202: mappedCode = 26652; break;
            case 10000: mappedCode = 26700; break;
            case 10001: mappedCode = 26701; break;
            case 10002: mappedCode = 26702; break;
            case 10003: mappedCode = 26703; break;
            case 10004: mappedCode = 26704; break;
            default: mappedCode = statusCode; break;
        }
        if (mappedCode != statusCode) {
            if (CommonStatusCodes.getStatusCodeString(statusCode).equals(status.getStatusMessage())) {
                PendingIntent resolution = status.getResolution();
                String description = CommonStatusCodes.getStatusCodeString(mappedCode);
                status = new Status(mappedCode, resolution, description);
            } else {
                switch (statusCode) {
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 10:
                        break;
                    default: {
                        String statusMessage = status.getStatusMessage();
                        PendingIntent resolution = status.getResolution();
                        status = new Status(mappedCode, resolution, statusMessage);
                        break;
                    }
                }
            }
        }
        callback.setException(CodecUtil.toException(status));
    }

    public CodecUtil(ComponentConfig config) {
    }
}
