/*
 * Builds a full-screen rename prompt with a title, a message, an editable name field, a radio
 * choice between a number-style and a date-style name, and left and right action labels. init
 * inflates the layout and installs default handlers: left closes, and right forwards to the
 * listener stored by config(title, name, listener). The other config overloads and
 * setLeft/setRight replace those handlers, so whichever was set last wins. Callers read the typed
 * name through getInput and should set oriNumberString and oriDateString before the user switches
 * the radio choice.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rendaren.ipc.R;

public class RenameDialog extends Dialog {

    private View contentView;
    private TextView title_tv;
    private EditText input_et;
    private TextView message_tv;
    private TextView left_action;
    private TextView right_action;
    /**
     * Target of the default right-button handler from init. It stops being consulted once setRight
     * installs another listener.
     */
    private View.OnClickListener onClickListener;
    private Context context;
    private RadioGroup nameTypeRadioGroup;
    /**
     * Names copied into the input when the radio choice changes. Both start empty, so switching
     * before they are set clears the field.
     */
    public String oriNumberString = "";
    public String oriDateString = "";

    public RenameDialog(Context context) {
        super(context, R.style.confirm_dialog);
        init(context);
    }

    public RenameDialog(Context context, int themeResId) {
        super(context, themeResId);
        init(context);
    }

    public RenameDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context);
    }

    /**
     * Returns the current field text, or an empty string when the field reference is null.
     */
    public String getInput(){
    	if (input_et != null) {
			return input_et.getText().toString();
		}
    	return "";
    }
    
    private void init(Context context) {
        this.context = context;
        Window mWindow = this.getWindow();
        // The window is centered and matches its parent in both directions, so it spans the area
        // its theme allows. Touching outside still cancels it.
        WindowManager.LayoutParams layoutParams = mWindow.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mWindow.setAttributes(layoutParams);
        setCanceledOnTouchOutside(true);
        contentView = View.inflate(context, R.layout.dp_rename_dialog, null);
        setContentView(contentView);
        title_tv = (TextView) findViewById(androidx.media.R.id.title);
        message_tv = (TextView) findViewById(gdut.bsx.share2.R.id.message);
        left_action = (TextView) findViewById(gdut.bsx.share2.R.id.left);
        right_action = (TextView) findViewById(gdut.bsx.share2.R.id.right);
        input_et = (EditText) findViewById(R.id.input);
        // Reads the field at click time, so a listener passed to config(title, name, listener)
        // after init still receives the click.
        right_action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onClickListener != null) {
                    onClickListener.onClick(v);
                }
            }
        });
        
        left_action.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        nameTypeRadioGroup = (RadioGroup) findViewById(R.id.name_type_radio_group);
        // This default check runs before the change listener is attached, so it does not overwrite
        // the input. Only later switches copy oriNumberString or oriDateString in.
        nameTypeRadioGroup.check(R.id.name_type_number);
        nameTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton  rb = (RadioButton)nameTypeRadioGroup.findViewById(checkedId);  
                        if(rb.isChecked()){  
                            // any choice other than the number type fills in the date name
                            if (checkedId != R.id.name_type_number) {
                                input_et.setText(oriDateString);
                            } else {
                                input_et.setText(oriNumberString);
                            }
                        }  
			}
		});
    }

    /**
     * Fills in the title and name and stores the listener used by the default right handler. It
     * returns the plain Dialog type, so further chaining needs a cast to reach the other setters.
     */
    public Dialog config(String title, String name, View.OnClickListener onClickListener) {
        title_tv.setText(title);
        input_et.setText(name);
        this.onClickListener = onClickListener;
        return this;
    }

    public RenameDialog setTitleText(String title) {
        title_tv.setText(title);
        return this;
    }

    public RenameDialog setTitleText(int title) {
        title_tv.setText(title);
        return this;
    }

    public RenameDialog setMessageText(String message) {
        message_tv.setText(message);
        return this;
    }

    public RenameDialog setMessageText(int message) {
        message_tv.setText(message);
        return this;
    }

    /**
     * Replaces the left handler from init, so the button stops dismissing on its own unless the
     * new listener does so.
     */
    public RenameDialog setLeft(String title, View.OnClickListener onClickListener) {
        left_action.setText(title);
        left_action.setOnClickListener(onClickListener);
        return this;
    }

    public RenameDialog setLeft(int title, View.OnClickListener onClickListener) {
        left_action.setText(title);
        left_action.setOnClickListener(onClickListener);
        return this;
    }

    public RenameDialog setRight(String title, View.OnClickListener onClickListener) {
        right_action.setText(title);
        right_action.setOnClickListener(onClickListener);
        return this;
    }

    public RenameDialog setRight(int title, View.OnClickListener onClickListener) {
        right_action.setText(title);
        right_action.setOnClickListener(onClickListener);
        return this;
    }
    /**
     * GONE removes the field from the layout rather than only hiding it, so the surrounding views
     * close the gap.
     */
    public RenameDialog toggleInput(boolean show){
    	if (show) {
			input_et.setVisibility(View.VISIBLE);
		} else {
			input_et.setVisibility(View.GONE);
		}
    	return this;
    }
    /**
     * Puts the text in the field and wraps both listeners so either may be null. Neither wrapper
     * dismisses, so a caller that wants the dialog closed must do it in its own listener.
     */
    public RenameDialog config(String title, String input, String leftTitle, String rightTitle, final View.OnClickListener leftOnClickListener, final View.OnClickListener rightOnClickListener) {
    	input_et.setText(input);
    	return setTitleText(title).setLeft(leftTitle, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (leftOnClickListener != null) {
					leftOnClickListener.onClick(v);
				}
			}
		}).setRight(rightTitle, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (rightOnClickListener != null) {
					rightOnClickListener.onClick(v);
				}
			}
		});
    }
    
    /**
     * Resource-id variant. The listeners go straight to the buttons, so what each tap does,
     * including dismissing, is entirely up to the caller.
     */
    public RenameDialog config(int title, int message , int left, int right, View.OnClickListener leftOnClick, View.OnClickListener rightOnClick) {
        return setTitleText(title).setMessageText(message).setLeft(left, leftOnClick).setRight(right, rightOnClick);
    }

    /**
     * The left button becomes a localized Cancel that only dismisses. The right button runs
     * rightOnClick and leaves the dialog open.
     */
    public RenameDialog config(String title, String message , String right,final View.OnClickListener rightOnClick) {
        return setTitleText(title).setMessageText(message).setLeft(context.getString(R.string.cancel), new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		}).setRight(right, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				rightOnClick.onClick(v);
			}
		});
    }
    
    /**
     * Both buttons run their optional listener first and then dismiss, so every tap closes the
     * dialog.
     */
    public RenameDialog configForCouseDialog(String title,String message, String leftText,final View.OnClickListener leftOnClickListener,
    		String rightText ,final View.OnClickListener rightOnClickListener2) {
    	return setTitleText(title).setMessageText(message).setLeft(leftText, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (leftOnClickListener != null) {
					leftOnClickListener.onClick(v);
				}
				dismiss();
			}
		}).setRight(rightText, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (rightOnClickListener2 != null) {
					rightOnClickListener2.onClick(v);
				}
				dismiss();
			}
		});
    }
    
    /**
     * Goes through config(title, message, right, listener): the title is always the warm_prompt
     * string, name appears as the message, and Cancel sits on the left.
     */
    public static void makeText(Context context,String title,String name,String ok_txt,View.OnClickListener ok){
		RenameDialog dialog = new RenameDialog(context,R.style.dialog_msg);
		dialog.config(context.getString(R.string.warm_prompt), name, ok_txt, ok);
		dialog.show();
    }

	public static void makeText(Context context,String warningString,String ok_txt,View.OnClickListener ok){
		RenameDialog dialog = new RenameDialog(context,R.style.dialog_msg);
		dialog.config(context.getString(R.string.warm_prompt), warningString, ok_txt, ok);
		dialog.show();
	}
    /**
     * Uses the six-argument config, so name pre-fills the editable field and neither button closes
     * the dialog unless its listener does.
     */
    public static void makeText(Context context,String title,String name,String txt_left,View.OnClickListener left,String txt_right,View.OnClickListener right){
		RenameDialog dialog = new RenameDialog(context,R.style.dialog_msg);
		dialog.config(title, name, txt_left, txt_right, left, right);
		dialog.show();
    }
}
