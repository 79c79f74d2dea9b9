// Stand-in for Play services' client settings (type only).
package app.common;

public final class ClientConfig {
    public static final class Builder {
    }
}
