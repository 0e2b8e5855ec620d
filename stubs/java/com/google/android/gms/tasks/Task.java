/*
 * Stand-in for the Play services Task, as far as the FCM stand-in needs it: a task that has
 * already succeeded and hands its result to each success listener at once.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    final T result;

    public Task(T result) { this.result = result; }
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> l) { l.onSuccess(result); return this; }
}
