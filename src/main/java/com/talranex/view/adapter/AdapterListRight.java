/*
 * Shows the list of RightDip choices as radio rows with a single selection. A user press on a
 * radio marks only that item, copies its w, h, f and i into ETGlobal, refreshes the list and asks
 * the UcamActivity context to changeResolution. isEnable disables and dims rows the next time they
 * are bound.
 */
package com.talranex.view.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.talranex.app.ETGlobal;
import com.talranex.control.UcamActivity;
import com.talranex.model.data.RightDip;
import com.rendaren.ipc.R;

import java.util.List;

public class AdapterListRight extends BaseAdapter {
	
	private Context mContext = null;
	private List<RightDip> mItems;
	private LayoutInflater mInflater = null;
	private int mPosition = -1;
	private SparseArray<View> mViews = new SparseArray<View>();
	public boolean isEnable = true;

	public AdapterListRight(Context context, List<RightDip> items) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mItems = items;
	}

	public int getCount() {
		return mItems.size();
	}

	public Object getItem(int position) {
		return mItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder mLocalViewHolder ;

		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_right_list_item, null);
			mLocalViewHolder = new ViewHolder();
			mLocalViewHolder.mTextName = (TextView) convertView.findViewById(R.id.layout_right_list_item_text_name);
			mLocalViewHolder.mRadio = (RadioButton) convertView.findViewById(R.id.layout_right_list_item_radio);
			convertView.setTag(mLocalViewHolder);
		}
		else{
			mLocalViewHolder = (ViewHolder) convertView.getTag();
		}
		
		try {
			mLocalViewHolder.mTextName.setText(mItems.get(position).mName);
			// A new listener is attached on each bind so it captures this position; it is set
			// before setChecked below, so that call reaches it too.
			mLocalViewHolder.mRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					
					try {
						// isPressed limits the handler to real presses, because setChecked during
						// binding also fires this listener and must not change the selection.
						if (isChecked && buttonView.isPressed()) {
							mPosition = position;
							int count = mItems.size();
							// Guards against a list that shrank since this row was bound.
							if (count <= position) {
								return;
							}
							// Clearing every flag before setting one keeps at most one item
							// selected.
							for (int i = 0; i < count; i++) {
								mItems.get(i).mIsRadio=false;
							}
							ETGlobal.mVideoW = mItems.get(position).w;
							ETGlobal.mVideoH = mItems.get(position).h;
							ETGlobal.mVideoF = mItems.get(position).f;
							ETGlobal.mVideoI = mItems.get(position).i;
							
							mItems.get(position).mIsRadio=true;
							// Rebinding sets each row's radio from its flag, which unchecks the
							// previously selected row.
							AdapterListRight.this.notifyDataSetChanged();
							((UcamActivity)mContext).changeResolution();
						} 
					
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
			});
			
			if (mItems.get(position).mIsRadio) {
				mLocalViewHolder.mRadio.setChecked(true);
			}else {
				mLocalViewHolder.mRadio.setChecked(false);
			}
			
			mLocalViewHolder.mRadio.setEnabled(isEnable);
			convertView.setAlpha(isEnable?1.0f:0.5f);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		return convertView;
	}

	class ViewHolder {
		public TextView mTextName;
		public RadioButton mRadio;
	}

}
