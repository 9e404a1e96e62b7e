/*
 * Queues work for a later run and reports whether any still waits.
 */
package com.selrarix.base;

public interface INativeCallback
{
    void queueCallback(Runnable a_runnable);
    boolean hasPendingCallbacks();
};
