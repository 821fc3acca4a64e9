/*
 * Callback a finished background task uses to report its activity code.
 */
package com.jl.android.mybolt;

public interface OnTaskCompleted {
    void onTaskCompleted(int activityCode);
}
