// Stand-in for Play services' TaskCompletionSource: completes its task with a result or an error.
package app.tasks;

import com.google.android.gms.tasks.Task;

public final class TaskResult {
    public final Task task = new Task();

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setError(Exception error) {
        task.complete(null, error);
    }
}
