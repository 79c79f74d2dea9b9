// Stand-in for Play services' OnCompleteListener.
package com.google.android.gms.tasks;

import task.PendingTask;

public interface OnCompleteListener {
    void onComplete(PendingTask task);
}
