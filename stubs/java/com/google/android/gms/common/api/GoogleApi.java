// Stand-in for Play services' GoogleApi (base of the games clients): submit runs a remote call
// (kind 0 read, 1 write) on this client's games connection and returns its task.
package com.google.android.gms.common.api;

import android.content.Context;

import com.google.android.gms.games.internal.GamesClientImpl;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleApi {
    private final Object options;
    private final GamesClientImpl connection = new GamesClientImpl();

    public GoogleApi(Context context, Api api, Object options, Settings settings) {
        this.options = options;
        createClientSettingsBuilder();
    }

    public Object getApiOptions() {
        return options;
    }

    public ClientSettings.Builder createClientSettingsBuilder() {
        return new ClientSettings.Builder();
    }

    public final Task submit(int kind, TaskApiCall call) {
        TaskCompletionSource result = new TaskCompletionSource();
        try {
            // Runs at once on the calling thread with no connect step; Play services connects
            // first and runs the call on its own thread.
            call.operation.accept(connection, result);
        } catch (RuntimeException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    public static final class Settings {
        public static final Settings DEFAULT_SETTINGS = new Settings();
    }
}
