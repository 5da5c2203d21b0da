/*
 * Callback with a single notification that a task has finished.
 */
package com.torderia.common.utils.task;

public interface TaskListener {
    void onTaskFinish();
}
