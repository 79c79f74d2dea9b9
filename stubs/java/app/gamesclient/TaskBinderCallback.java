// Stand-in for Play Games' binder callback that completes a task when the service answers.
package app.gamesclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskBinderCallback extends Binder implements IInterface {
    public final TaskCompletionSource callback;

    public TaskBinderCallback(TaskCompletionSource callback) {
        this.callback = callback;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
