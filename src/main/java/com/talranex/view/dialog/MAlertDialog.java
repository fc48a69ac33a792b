/*
 * Builds alert dialogs with one button through two static makeText factories. Each one creates the
 * dialog, sets an attached-dialog window type, shows it, sets the message and button label, and
 * dismisses on the button tap. The second factory also runs a task before dismissing. Any
 * exception during these steps is printed and null is returned, so callers must check the result.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class MAlertDialog extends Dialog {
    TextView tv;
    Button btn;

    public MAlertDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public MAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public MAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Only the single-argument constructor calls this; with it, outside touches never dismiss the
     * dialog.
     */
    public void init() {
        setContentView(R.layout.dialog_onebtn);
        tv = findViewById(R.id.text);
        btn = findViewById(R.id.ok);
        setCanceledOnTouchOutside(false);
    }

    public static MAlertDialog makeText(final Context context, String alertText, String okBtnText) {
        try {
            final MAlertDialog dialog = new MAlertDialog(context);
            // Set before show, so the type applies when the window is first added.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            dialog.show();
            dialog.tv.setText(alertText);
            dialog.btn.setText(okBtnText);
            dialog.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            // The dialog is returned so the caller can dismiss or inspect it later.
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null tells the caller that building or showing the dialog threw.
        return null;
    }

    public static MAlertDialog makeText(final Context context, String alertText, String okBtnText, final Runnable okTask) {
        try {
            final MAlertDialog dialog = new MAlertDialog(context);
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG);
            dialog.show();
            dialog.tv.setText(alertText);
            dialog.btn.setText(okBtnText);
            dialog.btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task runs before dismissal, on the thread that delivers the click.
                    okTask.run();
                    dialog.dismiss();
                }
            });
            return dialog;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
