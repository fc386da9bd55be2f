// Stand-in for Google Play services' Task (served only inside the Firebase AARs, which need a
// FirebaseApp set up by the Android Gradle plugin): the outcome of an asynchronous call, handed to
// its listeners once it is complete.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete, successful;
    private T result;
    private Exception exception;

    /** Completes the task with a result, or with a failure when failure is not null. */
    public void complete(T value, Exception failure) {
        result = value;
        exception = failure;
        successful = failure == null;
        complete = true;
        for (OnCompleteListener<T> listener : new ArrayList<>(listeners)) listener.onComplete(this);
        listeners.clear();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) listener.onComplete(this);
        else listeners.add(listener);
        return this;
    }

    public boolean isComplete() { return complete; }

    public boolean isSuccessful() { return successful; }

    public T getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
