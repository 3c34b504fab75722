/*
 * Callback contract for one download. onStarted hands over the task id and its DownloadSession
 * before any progress is reported, and one terminal call ends the download.
 */
package com.lorvotor.trial.network.download;

/**
 * Progress of one download as HttpDownloader hands it on: the task id and session once the task
 * is queued, then progress in tenths of a percent (0..1000), and one of complete, error or cancel.
 */
public interface ProgressCallback {

    void onStarted(int taskId, DownloadSession session);

    void onProgress(int progress);

    void onComplete();

    void onError();

    void onCancel();
}
