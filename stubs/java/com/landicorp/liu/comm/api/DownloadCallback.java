package com.landicorp.liu.comm.api;

/**
 * Stand-in for the Landi reader SDK (not available here): progress of a firmware update (BasicReader.updateFirmware).
 */
public interface DownloadCallback {
    void onDownloadComplete();

    void onDownloadError(int errorCode);

    void onDownloadProgress(int current, int total);
}
