/*
 * Callback interface with one method receiving an int download size.
 */
package com.zendera.powerbeats.play;

/**
 * 下载进度监听接口
 */
public  interface DownloadProgressListener {
    public void onDownloadSize(int size);
}
