// Stand-in for Play services' status-code names.
package app.gamesapi;

public final class StatusDescriptions {
    public static String describe(int code) {
        switch (code) {
            case 0: return "SUCCESS";
            case 4: return "SIGN_IN_REQUIRED";
            case 8: return "INTERNAL_ERROR";
            default: return "unknown status code: " + code;
        }
    }
}
