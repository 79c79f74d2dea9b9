// Stand-in for Play services' TaskCompletionSource: completes its task with a result or an error.
package app.tasks;

import task.PendingTask;

public final class TaskResult {
    public final PendingTask task = new PendingTask();

    public void setResult(Object result) {
        task.complete(result, null);
    }

    public void setError(Exception error) {
        task.complete(null, error);
    }
}
