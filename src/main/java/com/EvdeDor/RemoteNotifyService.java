/*
 * Keeps itself in the foreground with an ongoing notification and refuses binding by returning
 * null from onBind.
 */
package com.EvdeDor;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 远程通知前台服务（由 Yu3Java.startRemoteNotifyService 启动）
 */
public class RemoteNotifyService extends Service {

    private static final int NOTIFY_ID_REMOTE = 20004;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder;
        // From Android O a notification needs an existing channel, so the channel is created
        // before the builder names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AutoGuardService.createRemoteChannel(this);
            builder = new Notification.Builder(this, AutoGuardService.REMOTE_CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle("远程通知")
               .setContentText("正在接收服务器推送")
               .setSmallIcon(android.R.drawable.ic_dialog_info)
               .setOngoing(true);
        startForeground(NOTIFY_ID_REMOTE, builder.build());
        // START_STICKY asks the system to restart the service after it has been killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
