/*
 * Stand-in for com.google.android.gms.tasks.OnCompleteListener of Google Play services, which can't
 * run here; used with the Task that the FirebaseMessaging stand-in answers.
 */
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
