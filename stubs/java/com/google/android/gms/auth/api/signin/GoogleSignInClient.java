// Stand-in for Play services' GoogleSignInClient: silent sign-in succeeds only with an account
// kept from an earlier sign-in; the interactive one goes through getSignInIntent and the result
// that the activity receives.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.api.Status;

import com.google.android.gms.tasks.Task;

public final class GoogleSignInClient {
    private final Context context;

    public GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
    }

    public Task silentSignIn() {
        TaskCompletionSource result = new TaskCompletionSource();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        if (account != null) {
            result.setResult(account);
        } else {
            // Fails whenever no account is kept in memory; Play services can also sign in silently
            // from credentials it stored itself.
            result.setException(new ApiException(new Status(4, "SIGN_IN_REQUIRED")));
        }
        return result.getTask();
    }

    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
    }

    public Task signOut() {
        synchronized (GoogleSignIn.class) {
            GoogleSignIn.lastAccount = null;
        }
        TaskCompletionSource result = new TaskCompletionSource();
        result.setResult(null);
        return result.getTask();
    }
}
