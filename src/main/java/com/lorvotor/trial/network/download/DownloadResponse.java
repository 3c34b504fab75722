/*
 * Holds a response body exactly as it is given. The field is volatile, so a body set on one thread
 * is seen by readers on other threads.
 */
package com.lorvotor.trial.network.download;

/**
 * Holder the engine fills with a task's response body when the task does not write to a file.
 */
public class DownloadResponse {

    private volatile byte[] bytes;

    public DownloadResponse() {
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }
}
