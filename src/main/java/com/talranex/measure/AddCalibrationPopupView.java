/*
 * A bare View that only keeps the Context it was built with; the listener given to the second
 * constructor is not stored. AddCalibrationClick declares a single save callback.
 */
package com.talranex.measure;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Button;

public class AddCalibrationPopupView extends View{

    Context context;
    private Button button;
    
    private View.OnClickListener onClickListener;
    private View mMenuView;

    public AddCalibrationPopupView(Context context) {
    	super(context);
        this.context = context;
    }
	public AddCalibrationPopupView(Activity context, View.OnClickListener itemsOnClick) {
    	super(context);
        this.context = context;
	}
    
	public interface AddCalibrationClick{
		public void saveClibration();	
	}
    
}
