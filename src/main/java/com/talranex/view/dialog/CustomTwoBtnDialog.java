/*
 * Shows a message with confirm and cancel buttons through the static makeText helpers. The
 * callback for whichever button is tapped runs, and then the dialog is dismissed. Only the
 * single-argument constructor loads the layout and binds tv, ok and cancel, and makeText uses that
 * constructor.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class CustomTwoBtnDialog extends Dialog {
    TextView tv;
    Button ok, cancel;

    public CustomTwoBtnDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public CustomTwoBtnDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public CustomTwoBtnDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void init() {
        setContentView(R.layout.dialog_twobtn);
        tv = findViewById(R.id.text);
        ok = findViewById(R.id.ok);
        cancel = findViewById(R.id.cancel);
    }

    /**
     * A null cancel label keeps the layout's own text. Null callbacks are skipped, so either
     * button still closes the dialog.
     */
    public static void makeText(final Context context, String alertText, String ok, String cancel, final OnOk onOk, final OnCancel onCancel) {
        final CustomTwoBtnDialog dialog = new CustomTwoBtnDialog(context);
        dialog.show();
        dialog.tv.setText(alertText);
        dialog.ok.setText(ok);
        dialog.ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onOk != null) {
                    onOk.onOk();
                }
                // Dismissal comes after the callback, so the callback runs while the dialog is
                // still on screen.
                dialog.dismiss();
            }
        });

        if (cancel != null) {
            dialog.cancel.setText(cancel);
        }
        dialog.cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancel != null) {
                    onCancel.onCancel();
                }
                dialog.dismiss();
            }
        });
    }

    /**
     * Variant with one label: it passes null for the cancel label and its callback, so the cancel
     * button only dismisses.
     */
    public static void makeText(final Context context, String alertText, String okBtnText, OnOk onOk) {
        makeText(context, alertText, okBtnText, null, onOk, null);
    }

    public interface OnCancel {
        void onCancel();
    }

    public interface OnOk {
        void onOk();
    }
}
