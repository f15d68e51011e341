// Stand-in for Google Play services tasks: not served; an asynchronous result the app listens to.
package com.google.android.gms.tasks;

import android.app.Activity;

public abstract class Task<TResult> {

    /** The listener hears the result on the main looper, unless the activity is gone by then. */
    public abstract Task<TResult> addOnSuccessListener(Activity activity, OnSuccessListener<? super TResult> listener);
}
