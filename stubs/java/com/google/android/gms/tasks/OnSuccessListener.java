/*
 * Stand-in for the Play services success listener that the FCM stand-in's Task calls.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> { void onSuccess(T result); }
