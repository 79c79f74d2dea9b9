// Stand-in for Play services' Task: completes once; listeners hear of it on the main thread,
// also when added after completion.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class Task {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ArrayList<Object> listeners = new ArrayList<>();
    private boolean complete;
    private Object result;
    private Exception error;

    public synchronized boolean isSuccessful() {
        return complete && error == null;
    }

    public synchronized Object getResult() {
        // A failed task throws IllegalStateException here, where Play services throws
        // RuntimeExecutionException; an incomplete task returns null here instead of throwing
        // IllegalStateException.
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }

    public Task addOnSuccessListener(OnSuccessListener listener) {
        return addListener(listener);
    }

    public Task addOnFailureListener(OnFailureListener listener) {
        return addListener(listener);
    }

    public Task addOnCompleteListener(OnCompleteListener listener) {
        return addListener(listener);
    }

    public void complete(Object result, Exception error) {
        synchronized (this) {
            if (complete) {
                return;
            }
            this.complete = true;
            this.result = result;
            this.error = error;
            for (Object listener : listeners) {
                post(listener);
            }
            listeners.clear();
        }
    }

    private synchronized Task addListener(Object listener) {
        if (complete) {
            post(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    private void post(final Object listener) {
        mainHandler.post(new Runnable() {
            public void run() {
                if (listener instanceof OnCompleteListener) {
                    ((OnCompleteListener) listener).onComplete(Task.this);
                } else if (error == null && listener instanceof OnSuccessListener) {
                    ((OnSuccessListener) listener).onSuccess(result);
                } else if (error != null && listener instanceof OnFailureListener) {
                    ((OnFailureListener) listener).onFailure(error);
                }
            }
        });
    }
}
