/*
 * When the device finishes booting and ETVersion.allowMultiLive() holds, opens MainMenu; the
 * new-task flag is required because a receiver's context has no activity task to start into.
 */
package com.talranex.common.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talranex.common.tools.ETVersion;
import com.talranex.control.MainMenu;

/**
 * 多直播,开机后启动主界面
 */
public class BootcampReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ETVersion.allowMultiLive() && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")){
            Intent i = new Intent(context, MainMenu.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
