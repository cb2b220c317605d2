/*
 * Callback pair through which an upload run reports its outcome.
 */
package com.ixnoria.context.internal;

/**
 * The result of an upload run; called on the uploading thread.
 */
public interface UploadListener {
    void onSuccess();

    void onFailure();
}
