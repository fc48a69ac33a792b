/*
 * Shows a two-button prompt. makeText builds the dialog with the customDialog style, shows it,
 * fills in the message and confirm label, and wires the buttons: confirm runs the optional OnOk
 * callback and then closes, while cancel only closes. The views are looked up in init, and only
 * the single-argument constructor calls init.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class RenameCustomTwoBtnDialog extends Dialog {
    TextView tv;
    Button ok;
    Button cancel;
    

    public RenameCustomTwoBtnDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public RenameCustomTwoBtnDialog(Context context, int theme) {
        super(context, theme);
    }

    public RenameCustomTwoBtnDialog(Context context) {
        super(context, R.style.customDialog);
        init();
    }

    public void init() {
        setContentView(R.layout.dialog_twobtn);
        tv = (TextView) findViewById(androidx.media.R.id.text);
        ok= (Button) findViewById(R.id.ok);
        cancel= (Button) findViewById(R.id.cancel);
    }

    /**
     * onOk may be null, in which case confirm just dismisses. The text views are filled after
     * show(), which works because the constructor has already set the content view through init.
     */
    public static void makeText(Context context,String value,String ok_txt,final OnOk onOk) {
    	final RenameCustomTwoBtnDialog dialog = new RenameCustomTwoBtnDialog(context);
    	dialog.show();
    	dialog.tv.setText(value);
    	dialog.ok.setText(ok_txt);
    	dialog.ok.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onOk!=null){
    				onOk.onOk();
    			}
				dialog.dismiss();
			}
		});
    	dialog.cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
    }
    
    interface OnOk{
    	void onOk();
    }
    interface OnCancel{
    	void onCancel();
    }
}
