/*
 * Broadcast receiver for DownloadManager events. A completed download hands off to
 * ApkInstaller.installApk, and a click on the download notification opens the system downloads
 * list.
 */
package com.bravabex.rallenor;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.common.util.ApkInstaller;

public class PNDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            ApkInstaller.installApk(context);
        } else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            //点击通知栏打开下载列表
            Intent viewDownloads = new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS);
            // The activity is started from a receiver context rather than from an activity, which
            // requires a new task.
            viewDownloads.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(viewDownloads);
        }
    }
}
