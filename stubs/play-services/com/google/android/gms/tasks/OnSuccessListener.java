// Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks), which cannot
// be had here: only the members the app calls.
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
