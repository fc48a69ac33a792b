/*
 * Shows a message that the dialog itself offers no way to close. It reuses the one-button layout
 * with the button and the split view hidden, and outside touches are ignored. The caller keeps the
 * returned dialog to dismiss it, and gets null if building or showing it threw.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class MAlertWithoutBtnDialog extends Dialog {
    TextView tv;
    Button btn;

    public MAlertWithoutBtnDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public MAlertWithoutBtnDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public MAlertWithoutBtnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void init() {
        setContentView(R.layout.dialog_onebtn);
        tv = (TextView) findViewById(R.id.text);
        btn = (Button) findViewById(R.id.ok);
        btn.setVisibility(View.GONE);
        // The split view is hidden together with the button.
        findViewById(R.id.split).setVisibility(View.GONE);
        setCanceledOnTouchOutside(false);
    }

    public static MAlertWithoutBtnDialog makeText(final Context context, int alertResText) {
        try {
            MAlertWithoutBtnDialog dialog = new MAlertWithoutBtnDialog(context);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            dialog.show();
            // Takes a string resource id, not text; setText(int) looks up the string.
            dialog.tv.setText(alertResText);
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
