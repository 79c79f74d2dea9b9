// Stand-in for Play services' TaskCompletionSource: completes its task with a result or an error.
package com.google.android.gms.tasks;

public final class TaskCompletionSource {
    private final Task task = new Task();

    public Task getTask() {
        return task;
    }

    public void setResult(Object result) {
        // A repeat completion is ignored here; Play services throws.
        task.complete(result, null);
    }

    public void setException(Exception error) {
        task.complete(null, error);
    }
}
