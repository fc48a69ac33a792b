/*
 * Lets the user set a line color and a background color with one ColorPickerView, plus a length,
 * line width and font size typed into text fields. The two radio buttons choose which color the
 * picker edits. Every color change is stored and passed straight to the MyColorObserver, while the
 * numbers are passed only when the OK button's checks pass. makeText sizes the window, seeds the
 * colors and fields, then assigns the observer and shows the dialog.
 */
package com.talranex.measure;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;

import com.talranex.app.ETGlobal;
import com.rendaren.ipc.R;
import com.rarepebble.colorpicker.ColorObserver;
import com.rarepebble.colorpicker.ColorPickerView;
import com.rarepebble.colorpicker.ObservableColor;

import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class ColorPickerDialog extends Dialog {

	Context context;
	RadioButton lineButton;
	RadioButton backgroundButton;
	int lineColor;
	int backColor;

	ColorPickerView colorPickerView;

	public ColorPickerDialog(Context context) {
		super(context, R.style.custom);

		this.context = context;
		init();
	}
	
	/**
	 * These two constructors skip init, so none of the views or listeners exist.
	 */
	public ColorPickerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
		this.context = context;
	}
	
	public ColorPickerDialog(Context context, int theme) {
		super(context, theme);
		this.context = context;
	}
		
	public void init() {
		// 加载布局
		setContentView(R.layout.dialog_color_picker);
		lineButton = (RadioButton) findViewById(R.id.lineColorButton);
		lineButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Switching the target loads that target's stored color into the picker.
				colorPickerView.setCurrentColor(lineColor);
			}
		});	
		backgroundButton = (RadioButton)findViewById(R.id.backgroundColorButton);
		backgroundButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				colorPickerView.setCurrentColor(backColor);
			}
		});
		colorPickerView = (ColorPickerView)findViewById(R.id.colorPicker);

		this.colorPickerView.addColorObserver(new ColorObserver(){
			@Override
			public void updateColor(ObservableColor color) {
				// Which field a picker change lands in depends only on whether the line radio
				// button is checked.
				if ( lineButton.isChecked()) {
					lineColor = color.getColor();
					// The null check matters because makeText assigns observer after setOriColor
					// has already set the picker's color.
					if(observer != null){
						observer.lineColorDidUpdate(lineColor);
					}
				}else{
					backColor = color.getColor();
					if(observer != null){
						observer.backColorDidUpdate(backColor);
					}
				}
			}
		});
		
		lengthText = (EditText)findViewById(R.id.scale_view_length);
		fontSizeText = (EditText)findViewById(R.id.scale_view_font_size);
		widthText = (EditText)findViewById(R.id.scale_view_line_width);
		
		View okBtn = findViewById(R.id.scale_view_ok);
		okBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
				Float length = Float.valueOf(lengthText.getText().toString());
				int width = Integer.valueOf(widthText.getText().toString());
				StringBuffer error = new StringBuffer();
				// Length is checked before width, and both checks may append to error; with no
				// observer the toast shows an empty message. Font size is parsed only after both
				// checks pass.
				if(observer != null && observer.isCorrectLength(length, error) && observer.isCorrectWidth(width, error)){
					observer.lengthDidUpdate(length, (float)width, Float.valueOf(fontSizeText.getText().toString()));
				}else{
					ToastCompat.makeText(getContext(), error.toString(), ToastCompat.LENGTH_LONG).show();
					return;
				}
				
				// dismiss closes the dialog and releases its window.
				ColorPickerDialog.this.dismiss();
				} catch (Exception e) {
					// Reached when any field is empty or not a number, for example a width of
					// "3.5", which Integer.valueOf rejects.
					ToastCompat.makeText(getContext(), R.string.empty_parameter ,ToastCompat.LENGTH_LONG).show();
				}
				
			}
		});
	}

	MyColorObserver observer;
	Float oriLength;
    EditText lengthText;
    EditText fontSizeText;
    int oriLineWidth;
    EditText widthText;
    
	public void setOriColor(int lineColor, int backColor){
		this.lineColor = lineColor;
		this.backColor = backColor;
		// RadioButton.toggle only checks and never unchecks, so the line color becomes the
		// picker's target.
		lineButton.toggle();
		colorPickerView.setCurrentColor(this.lineColor);
	}
	
	private int fontSize;
	public void setLength(){
		// Fixed locale so the text can be parsed back by Float.valueOf / Integer.valueOf
		lengthText.setText(String.format(Locale.US, "%.2f", oriLength));
		// Width and font size arrive already truncated to int by makeText, and a length of 12.5
		// shows as 12.50.
		widthText.setText(String.format(Locale.US, "%d", oriLineWidth));
        fontSizeText.setText(String.valueOf(fontSize));
	}
	
	public interface MyColorObserver {
		public void lineColorDidUpdate(int color);
		public void backColorDidUpdate(int color);
        public boolean isCorrectWidth(int width,StringBuffer error);
        public boolean isCorrectLength( Float length,StringBuffer error);
        public void lengthDidUpdate(Float length, Float width, Float fontSize);
    }

	public static void makeText(Context context, int lineColor, int backColor, Float length, Float width, Float fontSize, MyColorObserver observer) {

		ColorPickerDialog dlg = new ColorPickerDialog(context);
		
		        // 获得dialog的window窗口
        Window window = dlg.getWindow();
        // 获得window窗口的属性
        WindowManager.LayoutParams lp = window.getAttributes();
        // context is cast to Activity, so callers must pass one; the width is the result of
        // ETGlobal.GetWindowDensityDpi times 504.
        lp.width= (int)(ETGlobal.GetWindowDensityDpi((Activity)context) * 504);
        lp.height = ETGlobal.GetWindowHeight((Activity)context);
        // 将属性设置给窗口
        window.setAttributes(lp);
		
        dlg.setOriColor(lineColor, backColor);
        dlg.oriLength = length;
        // intValue truncates, so a width of 2.9 is shown and edited as 2.
        dlg.oriLineWidth = width.intValue();
        dlg.fontSize = fontSize.intValue();
        dlg.setLength();
		dlg.setCanceledOnTouchOutside(true);
        dlg.observer = observer;  
        dlg.show();
	}
}
