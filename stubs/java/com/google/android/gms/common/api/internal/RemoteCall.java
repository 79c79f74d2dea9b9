// Stand-in for Play services' RemoteCall, the remote call of a games-client task: runs against
// the games connection and completes the task through the callback.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.tasks.TaskCompletionSource;

public interface RemoteCall {
    void accept(Api.Client client, TaskCompletionSource callback);
}
