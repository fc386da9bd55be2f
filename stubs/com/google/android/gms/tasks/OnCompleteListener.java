// Stand-in for Google Play services' OnCompleteListener (served only inside the Firebase AARs).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
