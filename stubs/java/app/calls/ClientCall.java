// Stand-in for Play services' remote call of a games-client task (the app's name for it): runs
// against the games connection and completes the task through the callback.
package app.calls;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public interface ClientCall {
    void execute(Api.Client client, TaskCompletionSource callback);
}
