// Stand-in for Play services' Api (the Games API token) and its Client type, the connection a
// remote call runs against.
package com.google.android.gms.common.api;

public final class Api {
    public interface Client {
    }
}
