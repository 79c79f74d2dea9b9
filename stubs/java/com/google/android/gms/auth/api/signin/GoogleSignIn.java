// Stand-in for Play services' GoogleSignIn: keeps the signed-in account and reads the result
// intent of the interactive sign-in (extras "googleSignInAccount" and "googleSignInStatus").
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    public static synchronized GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Kept only in static memory in this stub, so it is lost when the process ends; Play
        // services keeps it across restarts.
        return lastAccount;
    }

    /** A returned account wins over any status; no intent or no status is an internal error (8). */
    public static Task getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource result = new TaskCompletionSource();
        GoogleSignInAccount account = data == null ? null : (GoogleSignInAccount) data.getParcelableExtra("googleSignInAccount");
        if (account != null) {
            synchronized (GoogleSignIn.class) {
                lastAccount = account;
            }
            result.setResult(account);
        } else {
            Status status = data == null ? null : (Status) data.getParcelableExtra("googleSignInStatus");
            result.setException(new ApiException(status != null ? status : new Status(8, "INTERNAL_ERROR")));
        }
        return result.getTask();
    }
}
