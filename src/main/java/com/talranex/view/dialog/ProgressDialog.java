/*
 * Shows a percentage progress bar with a label. The value is kept as a float, so small increments
 * from addProgress add up even though the bar and text show whole numbers. Only the
 * single-argument constructor runs init and binds the views.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class ProgressDialog extends Dialog {
    TextView textView;
    ProgressBar mProgressBar;
    float mPogress;

    /**
     * Truncates the stored float toward zero, for example 37.9 gives 37.
     */
    public int getmPogress() {
        return (int) mPogress;
    }

    public ProgressDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public ProgressDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public ProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void init() {
        setContentView(R.layout.dialog_progress);
        mProgressBar = (ProgressBar) findViewById(R.id.network_progressbar);
        textView = (TextView) findViewById(R.id.progress_text);
        mPogress = 0;
    }

    /**
     * Relative update: 95 plus 10 gives 105, which setProgress clamps to 100.
     */
    public void addProgress(final float progress) {
        setProgress(mPogress + progress);
    }

    /**
     * Clamps the value to the range 0 to 100, stores the float, then shows the truncated integer
     * on the bar and label, for example 42.7 shows 42%.
     */
    public void setProgress(float progress) {
        if (progress > 100) {
            progress = 100;
        }

        if (progress < 0) {
            progress = 0;
        }

        mPogress = progress;
        mProgressBar.setProgress((int) mPogress);
        textView.setText((int) (mPogress) + "%");
    }

    /**
     * The loading text is a separate view from the percentage label.
     */
    public void show(final String text) {
        super.show();
        TextView textView = (TextView) findViewById(R.id.loading_text);
        textView.setText(text);
    }
}
