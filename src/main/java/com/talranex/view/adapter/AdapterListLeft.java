/*
 * Backs a list of camera adjustment rows, each bound to a LeftSetting and shown as a name, an
 * editable value, a unit, a seek bar with minus and plus buttons and an optional checkbox. getView
 * copies the setting into a reused ViewHolder that listens to all of the row's widgets. Slider
 * drags, button presses, typed values and label clicks write the new value into the shared
 * LeftSetting, keeping the old one in mBeforeValue. They then pass the row index to the
 * UcamActivity context through setLetfData or a per-key switch call. The last row touched becomes
 * mActiveViewHolder, which plusActive and minusActive step from outside the list.
 */
package com.talranex.view.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.calravex.hplayer.util.Log;
import com.talranex.control.UcamActivity;
import com.talranex.model.HttpProtocol;
import com.talranex.model.SyshttpModel;
import com.talranex.model.data.LeftSetting;
import com.talranex.view.KopaSeekbar;
import com.rendaren.ipc.R;

import java.util.List;

public class AdapterListLeft extends BaseAdapter {
	private List<LeftSetting> mItems;
	private LayoutInflater mInflater;
	private Context mContext;
	private SparseArray<View> mViews = new SparseArray<View>();
	private SyshttpModel mSyshttpModel;

	public AdapterListLeft(Context context, SyshttpModel model, List<LeftSetting> items) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		mSyshttpModel = model;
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

	/**
	 * Row most recently touched by a drag release, a click or a button press; plusActive and
	 * minusActive act on it until clearActive sets it to null.
	 */
	ViewHolder mActiveViewHolder = null;
	/**
	 * Gate applied on top of each setting's own mIsSeekbarEnable; a change takes effect for a row
	 * only when getView next binds it.
	 */
	public boolean mIsSliderEnable = true;

	/**
	 * List views recycle row views, so every call rebinds all holder fields from the LeftSetting
	 * at this position and reattaches the listeners; a holder never keeps values from the row it
	 * showed before.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mLocalViewHolder;

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.layout_left_list_item, null);
			mLocalViewHolder = new ViewHolder();
			mLocalViewHolder.mTextName = (TextView) convertView.findViewById(R.id.layout_left_list_item_text_name);
			mLocalViewHolder.mTextEdit = (EditText) convertView.findViewById(R.id.layout_left_list_item_edit);
			mLocalViewHolder.mTextUnit = (TextView) convertView.findViewById(R.id.layout_left_list_item_unit);
			mLocalViewHolder.mSeekBarValue = (KopaSeekbar) convertView.findViewById(R.id.layout_left_list_item_seek_value);
			mLocalViewHolder.mCheckBox = (CheckBox) convertView.findViewById(R.id.layout_left_list_item_check);
			convertView.setTag(mLocalViewHolder);
			mLocalViewHolder.mMinerButton = (Button) convertView.findViewById(R.id.layout_left_list_item_seek_minus);
			mLocalViewHolder.mPlusButton = (Button) convertView.findViewById(R.id.layout_left_list_item_seek_plus);
			mLocalViewHolder.mSeekBarParent = convertView.findViewById(R.id.layout_left_list_item_seek_parent);

		} else {
			mLocalViewHolder = (ViewHolder) convertView.getTag();
		}
		LeftSetting set = mItems.get(position);
		mLocalViewHolder.mCurrentValue = set.mCurrentValue;
		mLocalViewHolder.mSet = set;
		mLocalViewHolder.mIndex = position;
		mLocalViewHolder.mStep = set.mStep;
		mLocalViewHolder.mMinValue = set.mMinValue;
		mLocalViewHolder.mName = set.mName;
		mLocalViewHolder.mUnit = set.unit;
		mLocalViewHolder.mInputType = set.inputType;
		mLocalViewHolder.mKey = set.mKey;
		mLocalViewHolder.mIsChecked = set.mIsChecked;
		mLocalViewHolder.mIsHide = set.mIsHideCheckBox;
		mLocalViewHolder.mCanEdit = set.mCanEdit;
		mLocalViewHolder.mMaxValue = set.mMaxValue;
		mLocalViewHolder.mIsSeekbarEnable = set.mIsSeekbarEnable;
		mLocalViewHolder.mDefaultValue = set.mDefaultValue;
		mLocalViewHolder.mStep = Math.min(1, mLocalViewHolder.mStep);

		if (mLocalViewHolder.mMaxValue > mLocalViewHolder.mMinValue) {
			// Seek bar positions count steps above the minimum, e.g. min -64, max 64 and step 1
			// give a range of 0 to 128. When the range is empty or inverted the bar keeps its
			// previous max.
			mLocalViewHolder.mSeekBarValue.setMax((mLocalViewHolder.mMaxValue - mLocalViewHolder.mMinValue) / mLocalViewHolder.mStep);
		}

		if (mLocalViewHolder.mCurrentValue >= mLocalViewHolder.mMinValue) {
			// With min -64, step 1 and a current value of 0, progress is (0 - -64) / 1 = 64; a
			// value below the minimum leaves the bar where it was.
			mLocalViewHolder.mSeekBarValue.setProgress((mLocalViewHolder.mCurrentValue - mLocalViewHolder.mMinValue)
					/ mLocalViewHolder.mStep);
		}
		mLocalViewHolder.mTextName.setTextColor(set.mTextColor);
		// An input type of 0 is InputType.TYPE_NULL, so rows that can't be edited accept no
		// keyboard input.
		mLocalViewHolder.mTextEdit.setInputType(mLocalViewHolder.mCanEdit ? mLocalViewHolder.mInputType : 0);
		mLocalViewHolder.updateTextName(set.getShowName(mContext));
		mLocalViewHolder.setSliderEnableUI(mLocalViewHolder.mIsSeekbarEnable && mIsSliderEnable);

		if (!mLocalViewHolder.mIsHide) {
			mLocalViewHolder.mCheckBox.setEnabled(mIsSliderEnable);
			mLocalViewHolder.mCheckBox.setVisibility(View.VISIBLE);
			// A checked box overrides the enable state set just above and leaves the slider, edit
			// field and buttons off.
			if (mLocalViewHolder.mIsChecked) {
				mLocalViewHolder.setSliderEnableUI(false);
				mLocalViewHolder.mPlusButton.setEnabled(false);
				mLocalViewHolder.mMinerButton.setEnabled(false);
			}
			mLocalViewHolder.mCheckBox.setChecked(mItems.get(position).mIsChecked);
		} else {
			mLocalViewHolder.mCheckBox.setVisibility(View.GONE);
		}

		// For these keys the seek bar group is hidden and the label shows just the name.
		if (mLocalViewHolder.mKey.equals("AutoAwb") || mLocalViewHolder.mKey.equals("AntiFog")
				|| mLocalViewHolder.mKey.equals("ColorToBlack")
				|| mLocalViewHolder.mKey.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey())) {
			mLocalViewHolder.mSeekBarParent.setVisibility(View.GONE);

			mLocalViewHolder.mTextName.setText(mLocalViewHolder.mName);
		} else {
			mLocalViewHolder.mSeekBarParent.setVisibility(View.VISIBLE);
		}
		mLocalViewHolder.mTextUnit.setText(mLocalViewHolder.mUnit);
		mLocalViewHolder.mSeekBarValue.setOnSeekBarChangeListener(mLocalViewHolder);
		mLocalViewHolder.mCheckBox.setOnClickListener(mLocalViewHolder);
		mLocalViewHolder.mMinerButton.setOnTouchListener(mLocalViewHolder);
		mLocalViewHolder.mPlusButton.setOnTouchListener(mLocalViewHolder);
		mLocalViewHolder.mTextName.setOnClickListener(mLocalViewHolder);
		convertView.setVisibility(mLocalViewHolder.mSet.mIsShow ? View.VISIBLE : View.GONE);
		convertView.setOnClickListener(mLocalViewHolder);
		// A hidden setting collapses every part; the seek group and checkbox stay visible only if
		// the rules above already left them visible, so these steps must come after those rules.
		mLocalViewHolder.mSeekBarParent.setVisibility(mLocalViewHolder.mSet.mIsShow
				&& (mLocalViewHolder.mSeekBarParent.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
		mLocalViewHolder.mTextName.setVisibility(mLocalViewHolder.mSet.mIsShow ? View.VISIBLE : View.GONE);
		mLocalViewHolder.mCheckBox.setVisibility(mLocalViewHolder.mSet.mIsShow
				&& (mLocalViewHolder.mCheckBox.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
		mLocalViewHolder.mTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Log.i("TestTag", "actionId:" + actionId + " keyEvent:" + (event != null ? event.getAction() : "") + " ");
				// Done hides the keyboard and clears focus before applying the value, so the text
				// rewrite in updateTextName doesn't schedule another delayed update. Passing false
				// sends an empty field through parsing, which fails and restores the stored value.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					v.clearFocus();
					mLocalViewHolder.updateValue(false);
					return true;
				}
				return false;
			}
		});

		mLocalViewHolder.initTextChange();
		return convertView;
	}

	/**
	 * Steps the active row by one and sends it, for plus and minus controls outside the list; does
	 * nothing when no row is active or its seek bar is disabled.
	 */
	public void plusActive() {
		if (mActiveViewHolder != null) {
			mActiveViewHolder.plusAndUpdateToCam();
		}
	}

	public void minusActive() {
		if (mActiveViewHolder != null) {
			mActiveViewHolder.minusAndUpdateToCam();
		}
	}

	public void clearActive() {
		mActiveViewHolder = null;
	}

	/**
	 * Holds one row's widgets plus a copy of its LeftSetting's bounds and flags, and serves as the
	 * listener for all of them; mSet is the shared setting object that value changes are written
	 * into.
	 */
	class ViewHolder implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener,
			View.OnTouchListener {
		TextView mTextName;
		TextView mTextUnit;
		KopaSeekbar mSeekBarValue;
		EditText mTextEdit;
		CheckBox mCheckBox;
		Button mMinerButton;
		Button mPlusButton;
		int mCurrentValue = 0;
		LeftSetting mSet;
		boolean mIsChecked = false;
		boolean mIsHide = true;
		boolean mIsSeekbarEnable = true;
		boolean mCanEdit = true;
		View mSeekBarParent;
		String mKey;
		int mMaxValue = 0;
		int mDefaultValue = 0;
		int mMinValue = 0;
		int mStep = 1;
		int mInputType;
		String mName;
		String mUnit;
		int mIndex = 0;

		/**
		 * Bound to the thread that creates the holder, which is the one running getView; used to
		 * debounce typing.
		 */
		Handler handler = new Handler();

		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				Log.i("TAG_TEST_INPUT", "updateValue in runnale");
				// Passing true ignores an empty field, so erasing the text before retyping doesn't
				// snap it back to the stored value.
				updateValue(true);
			}
		};

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit in the focused field cancels the pending update and reposts it, so the
				// value is applied 500 ms after the last keystroke; changes made while unfocused,
				// such as updateTextName rewriting the text, are ignored.
				if (mTextEdit.isFocused()) {
					Log.i("TAG_TEST_INPUT", "is focus , post delay");
					handler.removeCallbacks(runnable);
					handler.postDelayed(runnable, 500);
				} else {
					Log.i("TAG_TEST_INPUT", "is not focused");
				}
			}
		};

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// While dragging, only the displayed value follows the thumb; it is committed and sent
			// in onStopTrackingTouch. E.g. progress 10 with step 1 and min -64 shows -54.
			if (fromUser) {
				mSeekBarValue.setProgress(progress);
				updateTextName(mSet.getShowName(mContext, mSeekBarValue.getProgress() * mStep + mMinValue));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Commits the released position to the shared setting and passes the row index to the
			// activity to send it.
			mActiveViewHolder = this;
			mSet.mBeforeValue = mSet.mCurrentValue;
			mSet.mCurrentValue = mSeekBarValue.getProgress() * mStep + mMinValue;
			((UcamActivity) mContext).setLetfData(mIndex);
		}

		/**
		 * Half alpha marks disabled controls; the edit field also needs mCanEdit to be enabled.
		 */
		private void setSliderEnableUI(boolean enabled) {
			float mAlpha = (float) (enabled ? 1.0 : 0.5);
			mSeekBarValue.setEnabled(enabled);
			mSeekBarValue.setAlpha(mAlpha);
			mMinerButton.setEnabled(enabled);
			mMinerButton.setAlpha(mAlpha);
			mPlusButton.setEnabled(enabled);
			mPlusButton.setAlpha(mAlpha);
			mTextEdit.setEnabled(enabled && mCanEdit);
			mTextEdit.setAlpha(mAlpha);
		}

		public void onClick(View v) {
			mActiveViewHolder = this;
			// CheckBox is a TextView subclass, so this test must come before the TextView branch,
			// which handles label clicks.
			if (v instanceof CheckBox) {
				boolean isCurrentState = ((CheckBox) v).isChecked();
				mSet.mIsChecked = isCurrentState;
				if (mKey.equals("AutoAwb") || mKey.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey())) {
					setSliderEnableUI(!isCurrentState);
					((UcamActivity) mContext).setAutoWhiteBalance(isCurrentState);
				} else if (mKey.equals("AutoExp") || mKey.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
					setSliderEnableUI(!isCurrentState);
					mMinerButton.setEnabled(!isCurrentState);
					mPlusButton.setEnabled(!isCurrentState);
					((UcamActivity) mContext).setAutoExposure(isCurrentState);
				} else if (mKey.equals("AntiFog")) {
					setSliderEnableUI(!isCurrentState);
					((UcamActivity) mContext).setAntiFog(isCurrentState);
				} else if (mKey.equals("ColorToBlack")) {
					setSliderEnableUI(!isCurrentState);
					((UcamActivity) mContext).setBlack(isCurrentState);
				}
				// These two keys only toggle the manual controls here and make no activity call.
				if (mKey.equals("White Balance Temperature=")) {
					if (isCurrentState) {
						setSliderEnableUI(false);
					} else {
						setSliderEnableUI(true);
					}
				}
				if (mKey.equals("Focus (absolute)=")) {
					if (isCurrentState) {
						setSliderEnableUI(false);
					} else {
						setSliderEnableUI(true);
					}
				}
			}

			else if (v instanceof TextView) {
				// Clicking the label resets the row: a positive default replaces the current
				// value, while a default of zero or below keeps it and only resyncs the bar. E.g.
				// current 40, min 0 and step 1 give progress 40.
				if (mSet.mDefaultValue > 0) {
					mSet.mBeforeValue = mSet.mCurrentValue;
					mSet.mCurrentValue = mSet.mDefaultValue;
				}
				mSeekBarValue.setProgress((mSet.mCurrentValue - mSet.mMinValue) / mSet.mStep);
				// Keys with an automatic checkbox restore the default checked state and tell the
				// activity; all other keys let the activity reset the row by index.
				if (mKey.equals("AutoAwb") || mKey.contentEquals(HttpProtocol.Parameter.AutoWhiteBalance.getKey())) {
					((UcamActivity) mContext).setAutoWhiteBalance(mSet.mDefaultChecked);
					mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
					mCheckBox.setChecked(mSet.mDefaultChecked);
				} else if (mKey.equals("AutoExp") || mKey.contentEquals(HttpProtocol.Parameter.AbsoluteExposure.getKey())) {
					setSliderEnableUI(!mSet.mDefaultChecked && mIsSeekbarEnable && mIsSliderEnable);
					((UcamActivity) mContext).setAutoExposure(mSet.mDefaultChecked);
					mCheckBox.setChecked(mSet.mDefaultChecked);
					mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
					updateTextName(mSet.getShowName(mContext));
				} else if (mKey.equals("AntiFog")) {
					((UcamActivity) mContext).setAntiFog(mSet.mDefaultChecked);
					mIsChecked = mSet.mIsChecked = mSet.mDefaultChecked;
					mCheckBox.setChecked(mSet.mDefaultChecked);

				}

				else {
					updateTextName(mSet.getShowName(mContext));
					((UcamActivity) mContext).resetLetfDataToDefault(mIndex);
				}
			}
		}

		/**
		 * Always refreshes the label, but rewrites the edit text only when it differs, which keeps
		 * the cursor in place and avoids firing the text watcher for no change; a focused field
		 * gets its cursor moved to the end.
		 */
		void updateTextName(String mTextEditString) {
			mTextName.setText(mName);
			if (!mTextEdit.getText().toString().contentEquals(mTextEditString)) {
				mTextEdit.setText(mTextEditString);
				if (mTextEdit.isFocused()) {
					mTextEdit.setSelection(mTextEditString.length());
				}
			}
		}

		void updateTextName(int value) {
			updateTextName(String.valueOf(value));
		}

		Thread mThread = null;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// Pressing starts a repeat thread that waits 200 ms, then steps every 50 ms and sends
			// every fifth step, about every 250 ms. Release or cancel interrupts it, which ends
			// the loop through InterruptedException during sleep, then makes one more step and
			// sends the final value.
			if (v.getId() == R.id.layout_left_list_item_seek_minus) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mActiveViewHolder = this;
					if (mThread != null) mThread.interrupt();
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
								int count = 0;
								while (true) {
									count++;
									minus();

									if (count % 5 == 0) {
										((UcamActivity) mContext).setLetfData(mIndex);
									}
									Thread.sleep(50);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					mThread.start();
					// Consuming the events keeps the button's own click handling from running.
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					try {
						mThread.interrupt();
						mThread = null;
						minusAndUpdateToCam();
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				default:
					return true;
				}
			} else if (v.getId() == R.id.layout_left_list_item_seek_plus) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mActiveViewHolder = this;
					if (mThread != null) mThread.interrupt();
					mThread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								Thread.sleep(200);
								int count = 0;
								while (true) {
									count++;
									plus();
									if (count % 5 == 0) {
										((UcamActivity) mContext).setLetfData(mIndex);
									}
									Thread.sleep(50);
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					});
					mThread.start();
					return true;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					try {
						mThread.interrupt();
						mThread = null;
						plusAndUpdateToCam();
					} catch (Exception e) {
						e.printStackTrace();
					}

					return true;
				default:
					return true;
				}
			}
			// Touches on other views fall through to their default handling.
			return false;
		}

		void minusAndUpdateToCam() {
			// A disabled seek bar means the row's manual controls are off, so outside plus and
			// minus calls leave it unchanged.
			if (mSeekBarValue.isEnabled()) {
				minus();
				((UcamActivity) mContext).setLetfData(mIndex);
			}
		}

		void plusAndUpdateToCam() {
			if (mSeekBarValue.isEnabled()) {
				plus();
				((UcamActivity) mContext).setLetfData(mIndex);
			}
		}

		private void minus() {
			// The buttons move the value by exactly 1 and the bar by one position, e.g. progress
			// 5, step 1 and min 0 give 4. Nothing changes once the result would fall below the
			// minimum.
			final int curent = mSeekBarValue.getProgress() * mStep + mMinValue - 1;
			if (curent < mMinValue) {
				return;
			}
			mSeekBarValue.setProgress(mSeekBarValue.getProgress() - 1);
			mSet.mBeforeValue = mSet.mCurrentValue;
			mSet.mCurrentValue = curent;

			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// minus may run on the repeat thread, so the text update is posted to the UI
					// thread.
					updateTextName(mSet.getShowName(mContext, curent));

				}
			});
		}

		private void plus() {
			// Mirrors minus and stops at mMaxValue, e.g. progress 254, step 1, min 0 and max 255
			// give 255, and the next press does nothing.
			final int curent = mSeekBarValue.getProgress() * mStep + mMinValue + 1;
			if (curent > mMaxValue) {
				return;
			}
			mSeekBarValue.setProgress(mSeekBarValue.getProgress() + 1);
			mSet.mBeforeValue = mSet.mCurrentValue;

			mSet.mCurrentValue = curent;

			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					updateTextName(mSet.getShowName(mContext, curent));
				}
			});
		}

		/**
		 * Applies a value entered in the edit field and sends it to the camera.
		 */
		void updateNewValue(float fAcutalValue) {
			// The LeftSetting's getAcutalValue maps the typed number to the stored integer; the
			// bar position and shown text are derived from that result rather than from the typed
			// text.
			final int curent = mSet.getAcutalValue(fAcutalValue);
			Log.i("TAG_TEST_INPUT", "updateNewValue: " + curent);
			mSet.mBeforeValue = mSet.mCurrentValue;
			mSet.mCurrentValue = curent;
			mSeekBarValue.setProgress((mSet.mCurrentValue - mSet.mMinValue) / mSet.mStep);

			((Activity) mContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i("TAG_TEST_INPUT", "updateTextName ");
					updateTextName(mSet.getShowName(mContext, curent));
				}
			});

			((UcamActivity) mContext).setLetfData(mIndex);

		}

		void initTextChange() {
			// getView calls this on every bind, so removing first keeps a single watcher on a
			// recycled field.
			mTextEdit.removeTextChangedListener(textWatcher);
			mTextEdit.addTextChangedListener(textWatcher);
		}

		private void updateValue(boolean isNeedCheckEmptyValue) {
			// Any parse failure, such as an empty or non-numeric entry, restores the text shown
			// for the stored value.
			if (!TextUtils.isEmpty(mTextEdit.getText().toString()) || !isNeedCheckEmptyValue) {
				try {
					String value = mTextEdit.getText().toString();
					updateNewValue(Float.parseFloat(value));
				} catch (Exception e) {
					updateTextName(mSet.getShowName(mContext));
					e.printStackTrace();
				}
			}
		}
	}
}
