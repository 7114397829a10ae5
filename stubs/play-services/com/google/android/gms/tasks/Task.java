// Stand-in for Play services' tasks API (com.google.android.gms:play-services-tasks): a task that
// is already complete when it is handed out, so success listeners run at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;
    private final boolean successful;

    public Task(T result, boolean successful) {
        this.result = result;
        this.successful = successful;
    }

    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (successful) {
            listener.onSuccess(result);
        }
        return this;
    }
}
