/*
 * Callback that holds the work TaskUtil runs on a background thread.
 */
package com.torderia.common.utils.task;

public interface TaskDelegator {
    void processTask();
}
