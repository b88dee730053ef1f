// Stand-in for Google Play services' Task: a finished result that is handed to a success listener
// on the given activity's main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;

public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener) {
        // Never removed at onStop, unlike the real activity-scoped listener.
        new Handler(activity.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }
}
