/*
 * Shows the entries held in CalibrationDataList as a single-choice list. Tapping a row highlights
 * it, and the buttons act on the highlighted row: mark it as the chosen calibration, edit it,
 * delete it, or add a new one. Adding and editing close the dialog and hand off to the
 * CalibrationClick set through setIps. The adapter reports back to the dialog through MyDelegate,
 * so drawing the highlighted row enables or disables the edit and delete buttons. makeText builds,
 * wires and shows the dialog in one call.
 */
package com.talranex.measure;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talranex.app.ETGlobal;
import com.rendaren.ipc.R;

import java.lang.ref.WeakReference;

public class CalibrationDialog extends Dialog implements ETGlobal.MyDelegate{

	Context context;
	private ListView list;
	com.talranex.measure.CalibrationDialog.CalibrationClick click;
	private ImageButton button;
	ImageButton editButton;
	ImageButton deleteButton;
	MyAdapter mMyAdapter;
	private boolean allowEdit;
	float mStreamWidth;
	float mStreamHeight;
	
	public CalibrationDialog(Context context, boolean allowEdit) {
    	super(context, R.style.custom); 
        this.context = context;
        this.allowEdit = allowEdit;
        
        init();
	}
	
	/**
	 * The listener argument is not stored and allowEdit keeps its default false, so add, edit and
	 * delete are hidden.
	 */
	public CalibrationDialog(Context context, View.OnClickListener itemsOnClick) {
    	super(context, R.style.custom);
        this.context = context;
        init();

	}
	/**
	 * This constructor skips init, so no layout, list or button is set up.
	 */
	public CalibrationDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
	}
	
	public void init(){
		//加载布局
		setContentView(R.layout.dialog_calibration);		
		list = (ListView) findViewById(R.id.calibration_list);
		mMyAdapter = new MyAdapter(this);
		list.setAdapter(mMyAdapter);
		
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	// Tapping only moves the highlight; the redraw lets getView apply the row's
		    	// canDelete to the buttons.
		    	mMyAdapter.setSelectedItem(position);
		    	mMyAdapter.notifyDataSetChanged();
		    }
		});
		
		button=(ImageButton)findViewById(R.id.addCalibration);
		button.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				// The dialog closes before calling out, and click must have been set through
				// setIps before this button is tapped.
				CalibrationDialog.this.dismiss();
				click.addClibration();
					
			}
		});
		findViewById(R.id.closeCalibration).setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				CalibrationDialog.this.dismiss();
					
			}
		});
		
		editButton = (ImageButton)findViewById(R.id.editCalibration);
		editButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				if (mMyAdapter.selectedItem >= 0 ){
					CalibrationDialog.this.dismiss();
					// CalibrationDataList.itemOfIndex turns the highlighted index into its entry
					// before the entry goes to the edit callback.
					click.edit( (CalibrationDataList.itemOfIndex(mMyAdapter.selectedItem)));
				}
			}
		});
		
        findViewById(R.id.selectCalibration).setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                if (mMyAdapter.selectedItem >= 0 ){
                	// Marks the highlighted row as the chosen calibration, and the refresh moves
                	// the check mark in each row.
                	CalibrationDataList.selectIndex(mMyAdapter.selectedItem);
                	mMyAdapter.notifyDataSetChanged();
                }
            }
        });
		
        deleteButton = (ImageButton)findViewById(R.id.deleteCalibration);
        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // selectedItem is reset after a delete and the edit buttons are disabled
                    // until another row is tapped. Any exception from the delete is dropped.
                    if (mMyAdapter.selectedItem >= 0 ){
                        CalibrationDataList.delete(mMyAdapter.selectedItem);
                        mMyAdapter.setSelectedItem(-1);
                        setEditButtonEnable(false);
                        mMyAdapter.notifyDataSetChanged();
                    }
                }catch(Exception ex) {}
            }
        });

		// Close and select stay visible even when editing is not allowed.
		if (allowEdit == false) {
			button.setVisibility(View.INVISIBLE);
			editButton.setVisibility(View.INVISIBLE);
			deleteButton.setVisibility(View.INVISIBLE);
		}


	}
	public void setIps(com.talranex.measure.CalibrationDialog.CalibrationClick click){
		this.click = click;
		// The refresh reruns getView, which reapplies the button state for the highlighted row.
		mMyAdapter.notifyDataSetChanged();
	}

	//定义接口
	public interface CalibrationClick
	{
		void addClibration();
        void edit(CalibrationDataList.CalibrationData data);
	}

    public static void makeText(Context context, boolean allowEdit, CalibrationClick itemsOnClick, float streamWidth, float streamHeight) {

        CalibrationDialog dlg = new CalibrationDialog(context, allowEdit);
        dlg.setIps(itemsOnClick);
        dlg.setCanceledOnTouchOutside(true);
        dlg.mStreamWidth = streamWidth;
        dlg.mStreamHeight = streamHeight;
        dlg.show();
    }

	public class MyAdapter extends BaseAdapter {

		/**
		 * -1 means no row is highlighted, and edit, select and delete all ignore clicks while it
		 * is below 0.
		 */
		private int selectedItem = -1;
		WeakReference<ETGlobal.MyDelegate> mDelegate;
		public MyAdapter(ETGlobal.MyDelegate delegate){
			// Held weakly so the adapter alone does not keep the dialog reachable.
			mDelegate = new WeakReference<ETGlobal.MyDelegate>(delegate);
		}

		@Override
		public int getCount() {
			// Reads the static list on each call, so changes made elsewhere show on the next
			// refresh.
			return CalibrationDataList.data().size();
		}

		@Override
		public Object getItem(int position) {
			return CalibrationDataList.data().get(position);
		}

		@Override
		public long getItemId(int id) {
			return id;
		}

		@Override
		public View getView(int position, View view, ViewGroup vg) {

			LayoutInflater mInflater = LayoutInflater.from(context);
			// A fresh row is inflated on each call and the recycled view is ignored.
			View v = mInflater.inflate(R.layout.calibration_item, null);
			
			CalibrationDataList.CalibrationData data = CalibrationDataList.data().get(position);
			
			TextView textView = (TextView)v.findViewById(R.id.calibration_name);
			textView.setText(data.name);
			textView = (TextView)v.findViewById(R.id.calibration_length);
			textView.setText(data.getFormatedLength());
			textView = (TextView)v.findViewById(R.id.calibration_unit);
			textView.setText(data.unit);
			textView = (TextView)v.findViewById(R.id.calibration_pixels);
			textView.setText(data.getFormatedPixel());

			ImageView selected = (ImageView) v.findViewById(R.id.calibration_selected);
			// The check image is shown or hidden through alpha, 1 or 0, rather than through
			// visibility.
			if (data.isSelected == true) {
				selected.setImageResource(R.drawable.user_selected);
				selected.setAlpha(1.0f);
			}else
			{
				selected.setAlpha(0.f);
			}

			if (position == selectedItem){
				v.setBackgroundColor(Color.GRAY);
				if (mDelegate.get() != null) {
					// Only the highlighted row pushes its canDelete flag to the dialog's buttons.
					mDelegate.get().setEditButtonEnable(data.canDelete);
				}
			}else{
				v.setBackgroundColor(0);
			}
			return v;
		}

		public void setSelectedItem(int position){
			this.selectedItem = position;
		}

	}

	@Override
	public void setEditButtonEnable(boolean enable) {
				editButton.setEnabled(enable);
				// Alpha is 1.0 when the button is enabled and 0.5 when it is not.
				editButton.setAlpha(0.5f+ 0.5f * (enable?1:0));
				// Delete also needs more than one entry: with a deletable row highlighted and one
				// entry left, edit is enabled while delete stays off at 0.5.
				boolean deleteEnable = enable && (CalibrationDataList.data().size() > 1);
				deleteButton.setEnabled(deleteEnable);
				deleteButton.setAlpha(0.5f+ 0.5f * (deleteEnable?1:0));
	}
}
