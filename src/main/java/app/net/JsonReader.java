package app.net;

import app.core.IntBuffer;
import app.core.JsonNumbers;
import app.core.ObjectHashMap;
import app.core.ObjectList;
import mojo.Platform;
import org.json.JSONException;

public final class JsonReader
{
    /**
     * The complete input; pos indexes into it, and syntaxError appends all of it to each error
     * message.
     */
    public String text;
    /**
     * Index of the next character to read; it starts at 0 and can run past text.length() once
     * nextChar reads beyond the end, where each read yields '\0'.
     */
    public int pos;
    /**
     * One instance, returned for every "[]" in any input, so all parsed empty arrays are the same
     * object.
     */
    public static final ObjectList EMPTY_ARRAY;

    public final char nextChar() {
        // Past the end, '\0' is returned, so a literal NUL in the text reads the same as end of
        // input. pos still advances, so back() after it stays at the end of the text.
        if (this.pos < this.text.length()) {
            return this.text.charAt(this.pos++);
        }
        this.pos++;
        return '\0';
    }

    /**
     * Reads one value starting at the next significant character and leaves pos just after it, so
     * the array and object loops continue at the following separator. A quote starts a string, '['
     * an array, '{' an object, and anything else an unquoted token.
     */
    public final Object nextValue() throws JSONException {
        char ch;
        final char quotechar = nextClean();
        if (quotechar != '\"' && quotechar != '\'') {
            switch (quotechar) {
                case '[': {
                    // back() puts the '[' back so nextClean reads it again; since it was just
                    // returned, the check below passes.
                    back();
                    final ObjectList array = new ObjectList();
                    ch = nextClean();
                    if (ch != '[') {
                        throw new JSONException(this.syntaxError("A JSONArray text must start with '['"));
                    }
                    ch = nextClean();
                    // A '[' followed by ']', with only whitespace or comments between, returns the
                    // shared EMPTY_ARRAY instead of the new list.
                    if (ch == ']') {
                        return app.net.JsonReader.EMPTY_ARRAY;
                    }
                    do {
                        // The first back() un-reads the character read before this pass, nextClean
                        // reads it again, and the second back() leaves pos on it so nextValue
                        // starts there.
                        back();
                        ch = nextClean();
                        back();
                        // A ',' in value position is an empty slot stored as null without being
                        // consumed, so "[1,,2]" gives 1, null, 2.
                        array.add((ch == ',') ? null : nextValue());
                        ch = nextClean();
                        switch (ch) {
                            // After ',' or ';' the next character is read; if it is ']' the while
                            // test ends the loop, so a trailing separator as in "[1,]" is
                            // accepted, while any other character, including '\0' at end of input,
                            // throws.
                            case ';':
                            case ',':
                                ch = nextClean();
                                continue;
                            case ']':
                                return array;
                            default:
                                throw new JSONException(this.syntaxError("Expected a ',' or ']'"));
                        }
                    } while (ch != ']');
                    return array;
                }
                case '{': {
                    back();
                    final ObjectHashMap m = new ObjectHashMap();
                    ch = nextClean();
                    if (ch != '{') {
                        throw new JSONException(this.syntaxError("A JSONObject text must begin with '{'"));
                    }
                    while (true) {
                        // Each pass reads one key-value pair; '\0' means the input ended before
                        // '}', and '}' ends the object, which also covers "{}".
                        ch = nextClean();
                        switch (ch) {
                            case '\0': {
                                throw new JSONException(this.syntaxError("A JSONObject text must end with '}'"));
                            }
                            case '}': {
                                return m;
                            }
                            default: {
                                break;
                            }
                        }
                        // The key's first character is un-read for nextValue, so keys may be
                        // quoted strings or bare words; the returned value becomes the key through
                        // Platform.toStringSafe.
                        back();
                        final String key = Platform.toStringSafe(this.nextValue());
                        ch = nextClean();
                        switch (ch) {
                            case '=': {
                                // accept both "=" and "=>" as separators
                                if (this.nextChar() != '>') {
                                    back();
                                }
                                break;
                            }
                            case ':': {
                                break;
                            }
                            default: {
                                throw new JSONException(this.syntaxError("Expected a ':' after a key"));
                            }
                        }
                        // The value is parsed recursively, so nested arrays and objects are
                        // complete before the pair is stored.
                        final Object value = this.nextValue();
                        m.put(key, value);
                        ch = nextClean();
                        switch (ch) {
                            case ',':
                            case ';': {
                                // After ',' or ';' a '}' closes the object, so "{a:1,}" is
                                // accepted; otherwise the character is un-read and the next pass
                                // reads it as the start of a key.
                                ch = nextClean();
                                if (ch == '}') {
                                    return m;
                                }
                                back();
                                continue;
                            }
                            case '}': {
                                return m;
                            }
                            default: {
                                throw new JSONException(this.syntaxError("Expected a ',' or '}'"));
                            }
                        }
                    }
                }
                default: {
                    final IntBuffer sb = new IntBuffer();
                    // Characters are collected from quotechar on until a control character below '
                    // ', which includes '\0' at end of input, or one of the listed delimiters;
                    // inner spaces are kept and only trimmed afterwards, so "a b," yields "a b".
                    for (ch = quotechar; ch >= ' ' && ",:]}/\\\"[{;=#".indexOf(ch) < 0; ch = this.nextChar()) {
                        sb.appendChar(ch);
                    }
                    // The stopping character is un-read so the caller's nextClean sees the ',' or
                    // closing bracket.
                    this.back();
                    final String string = sb.toString().trim();
                    // An empty token arises when the first character is itself a delimiter or
                    // control character, as with a stray ']' or end of input.
                    if (string.equals("")) {
                        throw new JSONException(this.syntaxError("Missing value."));
                    }
                    // true, false and null match in any letter case, so "TRUE" gives Boolean.TRUE.
                    if (string.equalsIgnoreCase("true")) {
                        return Boolean.TRUE;
                    }
                    if (string.equalsIgnoreCase("false")) {
                        return Boolean.FALSE;
                    }
                    if (string.equalsIgnoreCase("null")) {
                        return null;
                    }
                    // Only a token starting with a digit, '.', '-' or '+' is parsed as a number;
                    // any other, such as abc, comes back as a String. On the float path
                    // Float.parseFloat throws NumberFormatException, not JSONException, for a
                    // token such as 1.5x.
                    if ((quotechar >= '0' && quotechar <= '9') || quotechar == '.' || quotechar == '-' || quotechar == '+') {
                        // 46 is '.', 101 is 'e' and 69 is 'E'; a token with none takes the
                        // integer path.
                        if (string.indexOf(46) <= -1 && string.indexOf(101) <= -1 && string.indexOf(69) <= -1) {
                            final long longValue = JsonNumbers.parseLong(10, string);
                            // A value that fits in 32 bits becomes an Integer and a larger one a
                            // Long: "42" gives Integer 42, while "3000000000" exceeds 2147483647
                            // and gives a Long.
                            if (longValue <= 2147483647L && longValue >= -2147483648L) {
                                return new Integer((int)longValue);
                            }
                            return new Long(longValue);
                        }
                        else {
                            // Decimals and exponents are read as single-precision Float, so "0.1"
                            // keeps only about seven significant digits.
                            final float floatValue = Float.parseFloat(string);
                            return new Float(floatValue);
                        }
                    }
                    else {
                        return string;
                    }
                }
            }
        }
        // Quoted string: characters are appended until the same quote that opened it, and pos ends
        // just after that closing quote.
        final IntBuffer sb = new IntBuffer();
        while (true) {
            ch = this.nextChar();
            switch (ch) {
                // A raw line break or end of input inside the quotes is an error; end of input
                // shows up as '\0' from nextChar, so a literal NUL in the string fails the same
                // way.
                case '\0':
                case '\n':
                case '\r': {
                    throw new JSONException(this.syntaxError("Unterminated string"));
                }
                case '\\': {
                    // After a backslash, u takes four hex digits and x two; f, n, r, t and b map
                    // to control characters; any other character, such as a quote, backslash or
                    // slash, is kept as itself.
                    ch = this.nextChar();
                    switch (ch) {
                        default: {
                            final int digits;
                            if (ch == 'u') {
                                digits = 4;
                            }
                            else {
                                if (ch != 'x') {
                                    break;
                                }
                                digits = 2;
                            }
                            final int pos = this.pos;
                            // At least one character must follow the hex digits, which a closing
                            // quote supplies in well-formed input; otherwise the escape is
                            // rejected.
                            if (pos + digits >= this.text.length()) {
                                throw new JSONException(this.syntaxError("Substring bounds error"));
                            }
                            this.pos += digits;
                            ch = (char)Integer.parseInt(this.text.substring(pos, pos + digits), 16);
                            break;
                        }
                        case 'f': {
                            ch = '\f';
                            break;
                        }
                        case 'n': {
                            ch = '\n';
                            break;
                        }
                        case 'r': {
                            ch = '\r';
                            break;
                        }
                        case 't': {
                            ch = '\t';
                            break;
                        }
                        case 'b': {
                            ch = '\b';
                            break;
                        }
                    }
                    break;
                }
                case '\"':
                case '\'': {
                    // The other kind of quote is ordinary text here, so 'say "hi"' keeps its
                    // double quotes.
                    if (ch == quotechar) {
                        return sb.toString();
                    }
                    break;
                }
            }
            sb.appendChar(ch);
        }
    }
    
    /**
     * Reading starts at position 0; text must not be null, since every read calls text.length().
     */
    public JsonReader(final String text) {
        this.text = text;
    }
    
    /**
     * Steps back one character but not below 0; after a read past the end it moves pos back toward
     * the end, so a following nextChar still returns '\0'.
     */
    public final void back() {
        if (this.pos > 0) {
            --this.pos;
        }
    }
    
    // Returns the next character that is not whitespace or part of a comment.
    public final char nextClean() throws JSONException {
        outer:
        while (true) {
            final char next = this.nextChar();
            if (next == '/') {
                final char next2 = this.nextChar();
                switch (next2) {
                    case '/': {
                        char next4;
                        do {
                            next4 = this.nextChar();
                        } while (next4 != '\n' && next4 != '\r' && next4 != '\0');
                        continue outer;
                    }
                    case '*': {
                        while (true) {
                            final char next3 = this.nextChar();
                            if (next3 == '\0') {
                                throw new JSONException(this.syntaxError("Unclosed comment."));
                            }
                            if (next3 == '*') {
                                if (this.nextChar() == '/') {
                                    continue outer;
                                }
                                this.back();
                            }
                        }
                    }
                    default: {
                        // A '/' not followed by '/' or '*' is returned as itself after the second
                        // character is un-read.
                        this.back();
                        return '/';
                    }
                }
            }
            if (next == '#') {
                char next5;
                do {
                    next5 = this.nextChar();
                } while (next5 != '\n' && next5 != '\r' && next5 != '\0');
                continue;
            }
            if (next == '\0' || next > ' ') {
                return next;
            }
        }
    }
    
    /**
     * Builds "<message> at character <pos> of <text>" with the full input appended; pos is where
     * reading stopped and may be one past the last character.
     */
    public final String syntaxError(final String s) {
        final IntBuffer sb = new IntBuffer(s);
        sb.append(" at character ");
        sb.appendInt(this.pos);
        sb.append(" of ");
        sb.append(this.text);
        return sb.toString();
    }
    
    static {
        EMPTY_ARRAY = new ObjectList(0);
    }
}
