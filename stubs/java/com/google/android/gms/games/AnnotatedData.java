// Stand-in for Play Games' AnnotatedData (a loaded result).
package com.google.android.gms.games;

public final class AnnotatedData {
    private final Object data;

    public AnnotatedData(Object data) {
        this.data = data;
    }

    public Object get() {
        return data;
    }
}
