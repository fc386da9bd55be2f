// Stand-in for Google Play services' Task (served only inside the Firebase AARs, which need a
// FirebaseApp set up by the Android Gradle plugin): the outcome of an asynchronous call. The
// stand-ins only hand out tasks that have already succeeded, so a listener is called at once.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T result;

    public Task(T result) { this.result = result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() { return true; }

    public T getResult() { return result; }
}
