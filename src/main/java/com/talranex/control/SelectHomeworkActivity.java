/*
 * Shows the entries of the shared HomeworkList as a five-column grid of thumbnails so the user can
 * pick one. A tap returns that entry to the caller under "select.homework" with RESULT_OK and
 * closes the screen. The album button closes the screen without setting a result. The adapter is
 * rebuilt on every onResume and can narrow the list by a keyword matched against file names.
 * Decoded thumbnails are kept in imgCache, keyed by file path, until onDestroy clears it.
 */
package com.talranex.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.talranex.app.ETGlobal;
import com.talranex.common.image.ETImage;
import com.talranex.common.image.PhotoView;
import com.talranex.common.tools.ETWindow;
import com.talranex.model.HomeworkList;
import com.rendaren.ipc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectHomeworkActivity extends BaseActivity implements
		ViewSwitcher.ViewFactory, AdapterView.OnItemSelectedListener {

	private static final String LOG_TAG = "ShowHomeworkActivity";
	public static final int REQUEST_CODE_SELECT_HOMEWORK = 11;

	// 主展示区
	private ImageSwitcher mImgSwitcher;
	// 图片缓存区， KEY-PATH,VALUE-BMP
	private HashMap<String, Bitmap> imgCache = new HashMap<String, Bitmap>();
	// 菜单提示框
	private PopupWindow popupWindow = null;
	// 标题
	protected TextView mTitle;
	// 图片网格
	protected GridView gridView;

	private static boolean deleteHappen;
	private ImageAdapter adapter;

	private HomeworkList mHomeworkList;

	private HomeworkList.HomeworkData mWillDel = null;
	private ArrayList<Integer> mseletList;

	/**
	 * Only btn_album reacts here; it finishes without calling setResult, so the caller receives
	 * RESULT_CANCELED.
	 */
	private View.OnClickListener clickListenerBottom = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.btn_album) {
				finish();
			}

		}
	};
	/**
	 * An empty or null keyword means no filtering; otherwise dataList keeps only entries whose
	 * base file name contains it.
	 */
	private String mSearchKeyword = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHomeworkList = HomeworkList.getShareInstance(this);

		// Keeps the display awake while this screen is open.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_select_homework);

		findView();
		setListener();
	}

	protected void setFullWindow() {
		ETWindow.FullWindow(this, 6);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i(LOG_TAG, "onresume " + this);
		// Rebuilding the adapter on each resume picks up changes made to the shared list while
		// another screen was in front, and also empties the selected positions.
		init();
	}

	@Override
	public void findView() {
		mImgSwitcher = (ImageSwitcher) findViewById(R.id.imgswitcher);

		gridView = (GridView) findViewById(R.id.gridView);
		// Five columns match the thumbnails, which are decoded at ETGlobal.W / 5 by ETGlobal.H / 5
		// and shown in rows ETGlobal.H / 5 tall.
		gridView.setNumColumns(5);
		mTitle = (TextView) findViewById(R.id.tx_title);

		findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);

	}

	@Override
	public void init() {

		adapter = new ImageAdapter(HomeworkList.getShareInstance(this).data());
		gridView.setAdapter(adapter);
	}

	/**
	 * 功能: 点击图片后进行的操作
	 */
	protected void touchOnPhoto(int position) {
		// The position counts within dataList(), which is the filtered list while a keyword is
		// set, so the entry must be read from there and not from the shared list.
		List<HomeworkList.HomeworkData> list = adapter.dataList();
		HomeworkList.HomeworkData mData = list.get(position);
		int index = HomeworkList.getShareInstance(this).data().indexOf(mData);
		Intent intent = new Intent();
		// The entry travels in the Intent, so HomeworkData has to be one of the Serializable or
		// Parcelable types putExtra accepts.
		intent.putExtra("select.homework", mData);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	public View makeView() {
		// Supplies each view the ImageSwitcher shows; it fills the switcher and scales its image
		// to fit inside while keeping its proportions.
		PhotoView i = new PhotoView(this);
		i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		i.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return i;
	}

	/**
	 * 图片适配器，内部类
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private List<HomeworkList.HomeworkData> mArrayList;// 数据源
		boolean isselect = false;
		/**
		 * Built on the first dataList call with a keyword set; it keeps those matches until
		 * clearSearch sets it back to null.
		 */
		private ArrayList<HomeworkList.HomeworkData> mFilterList;

		private int mGalleryBackground;

		/**
		 * Creating an adapter also replaces the activity's selected-position list, so every new
		 * adapter starts with nothing selected.
		 */
		public ImageAdapter(List<HomeworkList.HomeworkData> list) {
			mContext = SelectHomeworkActivity.this;
			mArrayList = list;
			mseletList = new ArrayList<Integer>();
		}

		public List<HomeworkList.HomeworkData> dataList() {
			// Matching ignores case. With keyword "Math", "math_week1.jpg" gives base name
			// "math_week1" and is kept, while "notes.math" gives base name "notes" and is dropped.
			if (mSearchKeyword != null && !mSearchKeyword.isEmpty()) {
				if (mFilterList == null) {
					mFilterList = new ArrayList<HomeworkList.HomeworkData>();

					for (HomeworkList.HomeworkData s : mArrayList) {

						String fileName = s.getActualFileName();
						// Only the last extension is removed, so "a.b.png" becomes "a.b"; a name
						// with no dot is used whole.
						int dot = fileName.lastIndexOf(".");
						String baseName = dot >= 0 ? fileName.substring(0, dot) : fileName;
						Log.i(LOG_TAG, String.format(
								"keyword:%s,full:%s,ext:%s,name:%s",
								mSearchKeyword, s, fileName, baseName));

						if (baseName.toLowerCase().contains(
								mSearchKeyword.toLowerCase())) {
							mFilterList.add(s);
							Log.i(LOG_TAG, "contanss " + baseName);
						}
					}
				}

				return mFilterList;
			} else {
				// Dropping the cached matches when there is no keyword makes the next keyword
				// build a fresh list.
				clearSearch();
				return mArrayList;
			}
		}

		/**
		 * Switches selection mode on or off and forgets earlier picks; notifyDataSetChanged then
		 * redraws the cells so the select icons appear or disappear.
		 */
		public void setSelect(boolean issele) {
			isselect = issele;
			mseletList.clear();
			notifyDataSetChanged();
		}

		protected void clearSearch() {
			if (mFilterList != null) {
				mFilterList.clear();
			}
			mFilterList = null;
		}

		@Override
		public int getCount() {// 返回数据的总数
			// The count follows dataList(), so the grid shrinks to the matches while a keyword is
			// set.
			return dataList().size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {// 将数据呈现到界面
			ViewHolder vh;
			// Inflates a new cell only when no recycled one is offered and stores the holder in
			// its tag, so later binds skip the findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.album_item, null);
				vh = new ViewHolder();
				vh.item = (RelativeLayout) (convertView.findViewById(R.id.item));
				vh.imageview = (ImageView) convertView
						.findViewById(R.id.thumbnail);
				vh.info = (TextView) convertView.findViewById(androidx.media.R.id.info);
				vh.select = (ImageView) convertView.findViewById(R.id.select);
				convertView.setTag(vh);

				vh.item.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, ETGlobal.H / 5));

				vh.imageview.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				vh.imageview.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT));

			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			HomeworkList.HomeworkData mData = dataList().get(position);
			String path = mData.getActualFileFullPath();
			File file = new File(path);
			// The caption shows the name and size only when the file exists; otherwise it is
			// cleared so a recycled cell does not keep the previous entry's text.
			if (file.exists()) {
				long size = file.length();
				String filename = file.getName();
				vh.info.setText(filename + "\n"
						+ FileManager.sizeAddUnit(size));
			} else {
				vh.info.setText("");
			}

			// 获取图片
			Bitmap bp = imgCache.get(path);
			// 缓存中没有则读取预览图
			if (bp == null) {
				// The cache key is the entry's actual file path, but the bitmap comes from its
				// preview image or, when that path is null, from its preview resource id. A
				// failure leaves bp null and stores nothing, so the next bind tries again.
				try {
					String imgFullPath = mData.getPreviewImageFullPath();
					if (imgFullPath != null)
						bp = ETImage.readBitmap(imgFullPath, ETGlobal.W / 5,
								ETGlobal.H / 5);
					else
						bp = BitmapFactory.decodeResource(getResources(),
								mData.getPreviewImageResID().intValue());

					imgCache.put(path, bp);
					Log.v("getView", position + "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// 设置选择图标（选择模式和非选择模式）
			if (isselect) {
				vh.select.setVisibility(View.VISIBLE);
				// Selection is held by position within the current list.
				vh.select.setSelected(mseletList.contains(position));
			} else {
				vh.select.setVisibility(View.GONE);
			}

			vh.imageview.setImageBitmap(bp);
			// A new listener is attached on every bind so that a recycled cell reports the
			// position it now shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					touchOnPhoto(position);
				}
			});
			return convertView;
		}

		private void rename(int position, String originName, String newName) {
			mHomeworkList.updatePreviewFileName(position, newName);
		}
	}// 适配器结束

	class ViewHolder {
		RelativeLayout item;
		ImageView imageview;
		TextView info;
		public ImageView select;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the cached bitmaps along with the map so they can be collected once the activity
		// is gone.
		releaseBitmap();
		imgCache.clear();
		imgCache = null;
	}

	private void releaseBitmap() {
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void setListener() {

	}

}
