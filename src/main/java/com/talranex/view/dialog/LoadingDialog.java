/*
 * Shows a loading message in a dialog that can close itself on a touch. The cancel-on-outside flag
 * is mirrored in a field so onTouchEvent can read it. Every constructor loads the loading layout.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

import com.calravex.hplayer.util.Log;
import com.rendaren.ipc.R;

public class LoadingDialog  extends Dialog {
    private boolean mCancelOnOutside = false;

    public LoadingDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public LoadingDialog(Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    public LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        // Mirror of the flag for onTouchEvent.
        mCancelOnOutside = cancel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Log.i("onTouchEvent", "onTouchEvent:" + event.getAction());
        // Dismisses on a touch outside the window, and on any touch that reaches here while the
        // flag is set. It returns false in every case, so the event is reported as not consumed.
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE || mCancelOnOutside) {

            dismiss();
         }

         return false;
    }

    public void init() {
        setContentView(R.layout.dailog_loading);
    }

    /**
     * The message is set after show, on the view from the layout that init loaded.
     */
    public void show(final String text) {
        super.show();
        TextView textView = (TextView) findViewById(R.id.loading_text);
        textView.setText(text);
    }
}
