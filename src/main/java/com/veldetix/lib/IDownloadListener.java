/*
 * Callbacks a download reports through: progress, then the saved path or failure.
 */
package com.veldetix.lib;

/**
 * 下载监听：进度与结果
 */
public interface IDownloadListener {
    void onDownloadSuccess(String path);

    void onDownloading(int progress);

    void onDownloadFailed();
}
