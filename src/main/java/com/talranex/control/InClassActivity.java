/*
 * Shows a full-screen landscape class screen that keeps the display on and ignores the back button
 * and every key event. While open it is stored in MainMenu.giveClassActivity. A 9011 message on
 * EventBus closes it, and finish clears that reference along with MainMenu.isGivingClass. It
 * registers with EventBus in onCreate and unregisters in onDestroy.
 */
package com.talranex.control;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETWindow;
import com.rendaren.ipc.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class InClassActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ETGlobal.initStatusBar(this);

        EventBus.getDefault().register(this);
        ETWindow.rotationWindow(this, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        setContentView(R.layout.activity_in_class);
        // Lets MainMenu reach this screen through a static field until finish clears it.
        MainMenu.giveClassActivity = this;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message message) {
        // Every message other than 9011 is ignored.
        if (message.what == 9011) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Clears the reference and the flag before super.finish, on every finish path.
        MainMenu.giveClassActivity = null;
        MainMenu.isGivingClass = false;
        super.finish();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Returning true consumes every key press, including volume keys; onKeyUp below does the
        // same for releases.
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent msg) {
        return true;
    }
}
