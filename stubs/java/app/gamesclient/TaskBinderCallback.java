// Stand-in for Play Games' binder callback that completes a task when the service answers.
package app.gamesclient;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

import app.tasks.TaskResult;

public final class TaskBinderCallback extends Binder implements IInterface {
    public final TaskResult callback;

    public TaskBinderCallback(TaskResult callback) {
        this.callback = callback;
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
