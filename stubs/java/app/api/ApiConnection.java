// Stand-in for Play services' GoogleApi (base of the games clients): submit runs a remote call
// (kind 0 read, 1 write) on this client's games connection and returns its task.
package app.api;

import android.content.Context;

import app.common.ClientConfig;
import app.gamesclient.PlayGamesConnection;
import com.google.android.gms.tasks.TaskCompletionSource;

import call.ApiCall;

import com.google.android.gms.tasks.Task;

public class ApiConnection {
    public final Object options;
    private final PlayGamesConnection connection = new PlayGamesConnection();

    public ApiConnection(Context context, Object api, Object options, Setup setup) {
        this.options = options;
        createClientSettings();
    }

    public ClientConfig.Builder createClientSettings() {
        return new ClientConfig.Builder();
    }

    public final Task submit(int kind, ApiCall call) {
        TaskCompletionSource result = new TaskCompletionSource();
        try {
            call.operation.execute(connection, result);
        } catch (RuntimeException e) {
            result.setException(e);
        }
        return result.getTask();
    }

    public static final class Setup {
        public static final Setup DEFAULT = new Setup();
    }
}
