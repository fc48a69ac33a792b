package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.rendaren.ipc.R;

/**
 * A title, a message, an optional text input and two buttons. With config(...) the confirm
 * button only runs the caller's listener, which dismisses the dialog when it is done (so bad
 * input can keep it open); the cancel button closes it.
 */
public class ConfirmDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private EditText inputView;
    private TextView leftButton;
    private TextView rightButton;

    public ConfirmDialog(Context context) {
        super(context, R.style.confirm_dialog);
        init();
    }

    private void init() {
        setContentView(R.layout.dialog_confirm);
        titleView = (TextView) findViewById(R.id.confirm_title);
        messageView = (TextView) findViewById(R.id.confirm_message);
        inputView = (EditText) findViewById(R.id.confirm_input);
        leftButton = (TextView) findViewById(R.id.confirm_left);
        rightButton = (TextView) findViewById(R.id.confirm_right);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toggleInput(false);
    }

    /**
     * Shows or hides the text input; a hidden input gives up its space.
     */
    public ConfirmDialog toggleInput(boolean show) {
        inputView.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    /**
     * Sets the title and message; the confirm button runs ok and the cancel button closes the
     * dialog.
     */
    public ConfirmDialog config(String title, String text, View.OnClickListener ok) {
        setTitleText(title);
        messageView.setText(text);
        rightButton.setOnClickListener(ok);
        return this;
    }

    /**
     * The text typed into the input, "" when none.
     */
    public String getInput() {
        return inputView.getText() == null ? "" : inputView.getText().toString();
    }

    private void setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows a message with two buttons. Each button runs its listener, if any, and closes the
     * dialog. A null title hides the title line.
     */
    public static ConfirmDialog makeText(Context context, String title, String message,
                                         String okText, final View.OnClickListener ok,
                                         String cancelText, final View.OnClickListener cancel) {
        final ConfirmDialog dialog = new ConfirmDialog(context);
        dialog.setTitleText(title);
        dialog.messageView.setText(message);
        dialog.rightButton.setText(okText);
        dialog.leftButton.setText(cancelText);
        dialog.rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ok != null) {
                    ok.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancel != null) {
                    cancel.onClick(v);
                }
                dialog.dismiss();
            }
        });
        dialog.show();
        return dialog;
    }
}
