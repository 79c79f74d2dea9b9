// Stand-in for Play services' ClientSettings (type only).
package com.google.android.gms.common.internal;

public final class ClientSettings {
    public static final class Builder {
    }
}
