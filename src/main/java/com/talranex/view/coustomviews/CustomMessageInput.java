/*
 * Keeps the chat send button disabled while the user is banned, and lets other code insert text at
 * the cursor. setBanState swaps the field's text for a ban notice and greys it out, and
 * onTextChanged applies the same rule on every edit: the button is enabled only for non-empty text
 * when not banned.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.util.AttributeSet;

import com.rendaren.ipc.R;
import com.stfalcon.chatkit.messages.MessageInput;

public class CustomMessageInput extends MessageInput {

    private boolean isBan = false;

    public CustomMessageInput(Context context) {
        super(context);
    }

    public CustomMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomMessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBanState(boolean bState) {
        // The flag is set before the text is replaced, so the onTextChanged override below already
        // sees the new state if setText reports a change.
        isBan = bState;

        messageSendButton.setEnabled(messageInput.getText().length() > 0 && !bState);
        String text = bState ? getResources().getString(R.string.str_you_have_been_banned) : "";
        // Unbanning clears the field, so the button stays disabled until the user types again.
        messageInput.setText(text);
        messageInput.setTextColor(bState ? Color.GRAY : Color.BLACK);
        messageInput.setEnabled(!bState);
    }

    /**
     * Inserts at the cursor, or appends when there is no cursor or it sits at the end; for "ab"
     * with the cursor at 1, adding "x" gives "axb".
     */
    public void addText(String text) {
        int start = messageInput.getSelectionStart();
        Editable editable = messageInput.getEditableText();
        if (start < 0 || start >= editable.length()) {
            editable.append(text);
        } else {
            editable.insert(start, text);
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        messageSendButton.setEnabled(s.length() > 0 && !isBan);
    }
}
