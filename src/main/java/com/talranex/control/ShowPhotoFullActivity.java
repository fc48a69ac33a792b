/*
 * Full-screen photo viewer. It collects image paths from the user image directory, or from a
 * storage-provided list, sorts them, and opens at the path passed in the "url" extra. A ViewPager
 * pages through them, and its adapter decodes each page's bitmap only when that page is created.
 * Buttons in the bottom banner are created in code and routed by integer tags through one click
 * listener; they navigate, email, share, register or delete the current photo, and tapping a photo
 * toggles both banners. mImgPathList is shared by the adapter, the "x of y" guide and every
 * action, so each removal is paired with notifyDataSetChanged and a guide update. On API 30 and
 * above a delete may wait for a system confirmation that returns through onActivityResult.
 */
package com.talranex.control;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talranex.app.ETGlobal;
import com.talranex.common.image.ETImage;
import com.talranex.common.image.PhotoView;
import com.talranex.common.image.PhotoViewAttacher;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.common.tools.ETVersion;
import com.talranex.view.coustomviews.ShowPhotoViewPager;
import com.rendaren.ipc.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import me.drakeet.support.toast.ToastCompat;

public class ShowPhotoFullActivity extends BaseActivity {

	private static final String LOG_TAG = "ShowPhotoFullActivity";
	/**
	 * banner button tags
	 */
	private static final int CLICK_CLOSE = 1;
	private static final int CLICK_PREVIOUS = 2;
	private static final int CLICK_NEXT = 3;
	private static final int CLICK_EXPORT = 4;
	private static final int CLICK_DELETE = 5;
	private static final int CLICK_ALBUM = 6;
	private static final int CLICK_EDIT = 7;
	private static final int CLICK_SHARE = 8;

	private TextView mTxGuide;
	/** Viewpager **/
	private ShowPhotoViewPager mViewPager;
	/** mImgPathList, store IMG path **/
	private ArrayList<String> mImgPathList;
	private PopupWindow popupWindow = null;
	private String mSdcardPath;
	/**
	 * Index of the photo being deleted, kept in a field because deleteItem may run later from
	 * onActivityResult, after the system delete confirmation returns.
	 */
	private int mWillDel = 0;
	private static final int REQUEST_PERM_DELETE = 100;
	private static boolean deleteHappen = false;
	/**
	 * Path to remove from disk once the MediaStore delete request comes back with RESULT_OK.
	 */
	private String willDelete = null;

	/** banners **/
	private LinearLayout mLayBottom;

	private RelativeLayout mLayTop;

	float moveX;

	String url = "";
	/**
	 * Index of the shown photo: first set by init, then kept in step by onPageSelected.
	 */
	int currentPosition = 0;

	private View.OnClickListener clickListenerBottom = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unboxes the view's tag, which is why findView and initBottomView tag every button
			// before attaching this listener.
			switch ((Integer) v.getTag()) {
				// The CLICK_CLOSE tag is given only to the email button, so this case sends the
				// current photo by mail.
				case CLICK_CLOSE:
					if (mImgPathList != null && mImgPathList.size() > 0) {
						String filePath = mImgPathList.get(mViewPager.getCurrentItem());

						sendMail(filePath);
					}

					break;

				case CLICK_PREVIOUS:

					if (mViewPager.getCurrentItem() >= 1) {
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
					}
					break;
				case CLICK_NEXT:
					// Moves on only when another page follows; with 5 photos, index 3 passes (3 <=
					// 3) and index 4 stops.
					if (mViewPager.getCurrentItem() <= mImgPathList.size() - 2) {
						mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
					}
					break;
				case CLICK_EXPORT:
					exportPhoto();
					break;
				case CLICK_DELETE:
					deletePhoto();
					break;
				case CLICK_ALBUM:

					finish();

					break;
				case CLICK_EDIT:
					break;
				case CLICK_SHARE:
					sharePhoto();
					break;
				default:
					break;
			}
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo_detail);
		// Read before init, which searches the sorted list for this exact path to pick the start
		// page.
		url = getIntent().getStringExtra("url");
		// Views must be found before setListener and init, both of which use mViewPager and
		// mTxGuide.
		findView();
		setListener();
		init();
	}

	@Override
	public void findView() {
		mViewPager = (ShowPhotoViewPager) findViewById(R.id.vp_photos);
		mLayBottom = (LinearLayout) findViewById(R.id.lay_bottom);
		mLayTop = (RelativeLayout) findViewById(R.id.lay_top_banner);
		mTxGuide = (TextView) findViewById(R.id.tx_guide);
		findViewById(R.id.btn_album).setTag(CLICK_ALBUM);
		findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);
		initBottomView();
	}

	@Override
	public void init() {
		mImgPathList = new ArrayList<String>();// init ArrayList
		mSdcardPath = ETGlobal.userImagePath();// user image directory

		if (mSdcardPath != null) {
			// load all image files, skipping DCIM subfolders
			saveImagePathToList(mImgPathList, mSdcardPath);
		}
		if (ETVersion.reverseMediaOrder()) {
			// The sort decides page order, and so which index the "url" path ends up at.
			Collections.sort(mImgPathList, Collections.reverseOrder()); // sort descending
		} else {
			Collections.sort(mImgPathList);
		}
		// Counts the entries before the one equal to url; that count becomes the start page index.
		for (String dd : mImgPathList) {
			if (url.equals(dd)) {
				break;
			}
			currentPosition++;
		}
		mViewPager.setAdapter(pagerAdapterLarge);
		// With an empty list no page is selected and the guide reads "0 of 0".
		if (mImgPathList.size() >= 1) {
			mViewPager.setCurrentItem(currentPosition);
			mTxGuide.setText((currentPosition + 1) + " of " + mImgPathList.size());
		} else {
			mTxGuide.setText("0 of 0");
		}
	}

	@Override
	public void setListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// update guide title
				currentPosition = position;
				mTxGuide.setText((position + 1) + " of " + mImgPathList.size());
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int index, float arg1, int arg2) {
			}

		});
	}

	/** use file tree , store img file path in ArrayList<String> list **/
	private void saveImagePathToList(ArrayList<String> list, String filePathStr) {
		// Zone storage takes the whole list from ETGlobal without walking the file tree.
		if (ETGlobal.isZoneStorage()) {
			list.addAll(ETGlobal.getImagePathList(this));
		} else {
			File root = new File(filePathStr);
			File files[] = root.listFiles();
			if (files != null) {
				for (File f : files) {
					if (isAnImageFile(f.getAbsolutePath())) {
						list.add(f.getAbsolutePath());
					}
					// Recurses into subdirectories unless their absolute path contains "DCIM", and
					// adds the results to mImgPathList.
					if (f.isDirectory() && !f.getAbsolutePath().contains("DCIM")) {
						saveImagePathToList(mImgPathList, f.getAbsolutePath());
					}
				}
			}
		}

	}

	/** judge a file path is image file **/
	private boolean isAnImageFile(String filePath) {
		// Matching is by suffix only, in lower case, so "IMG.JPG" and "a.jpeg" both count.
		String lowerPath = filePath.toLowerCase(Locale.getDefault());
		if (lowerPath.endsWith("jpg") || lowerPath.endsWith("gif") || lowerPath.endsWith("bmp")
				|| lowerPath.endsWith("jpeg") || lowerPath.endsWith("png")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImgPathList.clear();
	}

	private PagerAdapter pagerAdapterLarge = new PagerAdapter() {
		@Override
		public int getCount() {
			return mImgPathList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView imgView = new PhotoView(ShowPhotoFullActivity.this);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			/** check if IMG could open **/
			String filePath = mImgPathList.get(position);

			try {
				// With W at 1080, the two size arguments are 925 and 864, using integer division.
				Bitmap bmp = ETImage.readBitmap(filePath, ETGlobal.W * 6 / 7, ETGlobal.W * 4 / 5);

				imgView.setImageDrawable(new BitmapDrawable(bmp));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// If decoding throws, the view is still added to the container, without an image.
			container.addView(imgView);

			// Any tap on a photo shows or hides the top and bottom banners together.
			imgView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
				@Override
				public void onViewTap(View view, float x, float y) {
					adjustBannerVisible();
				}
			});

			return imgView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView view = (ImageView) object;
			// Recycles the page's bitmap as it leaves, freeing its pixels; a bitmap handed to a
			// page must therefore not be shared with any other view.
			if (view != null && view.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) view.getDrawable()).getBitmap() != null) {
				((BitmapDrawable) view.getDrawable()).getBitmap().recycle();
			}
			container.removeView(view);
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager drop and rebuild every page on
			// notifyDataSetChanged, so after a removal each page rebinds to its shifted index.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	};

	private void getMorePopup(int w, int h) {
		// Acts as a toggle: an existing popup is dismissed and no new one is built.
		if (popupWindow != null) {
			popupWindow.dismiss();
			return;
		} else {
			initMorePopup(w, h);
		}
	}

	@SuppressWarnings("deprecation")
	private void initMorePopup(int w, int h) {
		LayoutInflater mLayoutInflater = getLayoutInflater();
		View view = mLayoutInflater.inflate(R.layout.media_list, null, false);

		// The popup is half as wide and a quarter as tall as the given sizes, for example 540 by
		// 480 for 1080 by 1920; the last argument makes it focusable.
		popupWindow = new PopupWindow(view, w / 2, h / 4, true);
		view.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				// Any touch on the popup content closes it and clears the field, so the next
				// getMorePopup builds a fresh one.
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
					popupWindow = null;
				}

				return false;
			}
		});

		/** hide Button **/
		Button btn = (Button) view.findViewById(R.id.bntPhoto);
		btn.setVisibility(View.GONE);

		btn = (Button) view.findViewById(R.id.bntVideo);
		btn.setText(R.string.photo_del);

		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				popupWindow.dismiss();

				if (mImgPathList != null && mImgPathList.size() > 0) {
					mWillDel = mViewPager.getCurrentItem();
					/** get fileName **/
					String filePath = mImgPathList.get(mWillDel);
					File f = new File(filePath);
					if (f.exists()) {
						/** remove album record **/
						AlbumContentUtil.getUtil().deletePhotoRecord(filePath);

						mImgPathList.remove(mWillDel);
						pagerAdapterLarge.notifyDataSetChanged();

						// Same index repair as deleteItem: stay at the old index if a photo still
						// sits there, else go to the new last one.
						if (mWillDel < mImgPathList.size()) {
							mViewPager.setCurrentItem(mWillDel);
							mTxGuide.setText((mWillDel + 1) + " of " + mImgPathList.size());
						} else {
							if (mImgPathList.size() > 0) {
								mViewPager.setCurrentItem(mImgPathList.size() - 1);
								mTxGuide.setText(mWillDel + " of " + mImgPathList.size());
							} else {
								mViewPager.removeAllViews();
								mTxGuide.setText("0 of 0");
							}
						}
					}
				}
			}
		});
	}

	// #############################Banner Begin#############################
	private void initBottomView() {
		// 200 out of 255 leaves the top banner slightly see-through over the photo.
		findViewById(R.id.lay_top_banner).getBackground().setAlpha(200);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ETTool.dip2px(getApplicationContext(),20), ETTool.dip2px(getApplicationContext(),20));


		// With W of 1080 and D of 3 this is (1080 - 720 - 20) / 5 = 68 pixels between buttons.
		params.rightMargin = (int) (ETGlobal.W - ETGlobal.D * 60 * 4 - 20) / 5;

		Button btn;
		if (ETVersion.isCouldEmailPhoto()) {
			// Adding the email button recomputes the gap; with the same numbers it is (1080 - 1050
			// - 20) / 5 = 2 pixels.
			params.rightMargin = (int) (ETGlobal.W - ETGlobal.D * 70 * 5 - 20) / 5;
			btn = new Button(this);
			btn.setBackgroundResource(R.drawable.ic_email);
			btn.setTag(CLICK_CLOSE);
			btn.setOnClickListener(clickListenerBottom);
			mLayBottom.addView(btn, params);
		}
		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.ic_pic_pre);
		btn.setTag(CLICK_PREVIOUS);
		btn.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(btn, params);

		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.ic_pic_next);
		btn.setTag(CLICK_NEXT);
		btn.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(btn, params);

		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.ic_export);
		btn.setTag(CLICK_EXPORT);
		btn.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(btn, params);

		// Share uses a 30dp square rather than 20dp, but keeps the same right margin as the other
		// buttons.
		LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(
				ETTool.dip2px(getApplicationContext(),30), ETTool.dip2px(getApplicationContext(),30));
		shareParams.rightMargin = params.rightMargin;

		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.ic_menu_share);
		btn.setTag(CLICK_SHARE);
		btn.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(btn, shareParams);

		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.ic_delete);
		btn.setTag(CLICK_DELETE);
		btn.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(btn, params);

		btn = new Button(this);
		btn.setBackgroundResource(R.drawable.icon_edit);
		btn.setTag(CLICK_EDIT);
		btn.setOnClickListener(clickListenerBottom);
		// Visibility comes from ETVersion, so the edit button may be hidden or gone.
		btn.setVisibility(ETVersion.getPhotoEditVisible());
		mLayBottom.addView(btn, params);
	}

	// #############################Share Photo Begin#############################
	@SuppressWarnings("unused")
	private void sharePhoto() {

		if (mImgPathList != null && mImgPathList.size() > 0) {
			String filePath = mImgPathList.get(mViewPager.getCurrentItem());
			// Shares a content Uri built by ETGlobal, not the raw file path, so the receiving app
			// gets a Uri to open.
			Uri contentUri = ETGlobal.getUriFromFilePath(ShowPhotoFullActivity.this, filePath);
			@SuppressWarnings("deprecation") Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, contentUri);
			intent.setType("image/*");
			startActivity(Intent.createChooser(intent, getString(R.string.str_share)));
		}

	}
	// #############################Share Photo End#############################

	// #############################Save(Export)Photo Begin #############################
	private void exportPhoto() {
		if (mImgPathList != null && mImgPathList.size() > 0) {
			new AlertDialog.Builder(ShowPhotoFullActivity.this).setMessage(
					getResources().getString(R.string.show_photo_export)).setCancelable(true)
					.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
						@SuppressLint("SdCardPath")
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							String fileName = System.currentTimeMillis() + ".jpg";

							// Reads the current page when OK is pressed, not when the dialog
							// opened.
							String filePath = mImgPathList.get(mViewPager.getCurrentItem());
							try {
								new File(filePath).exists();

								/** register in the album **/
								AlbumContentUtil.getUtil().addNewPhotoRecord(filePath);


								ToastCompat.makeText(ShowPhotoFullActivity.this,
										getString(R.string.show_photo_export_success),
										Toast.LENGTH_SHORT).show();

							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	/** rescan **/
	public static void scanPhotos(String filePath, Context context) {
		Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scanIntent.setData(Uri.fromFile(new File(filePath)));
		context.sendBroadcast(scanIntent);
	}

	public static boolean hasKitkat() {
		// True on API 19 (KitKat) and above.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

	private String getFilePathByContentResolver(Context context, String path) {
		if (null == path) {
			return null;
		}
		Uri uri = Uri.parse(path);
		String filePath = null;
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (null == cursor) {
			// A null cursor throws instead of returning null, so callers can tell a failed query
			// from a missing row.
			throw new IllegalArgumentException("Query on " + path + " returns null result.");
		}
		try {
			// Only a result with exactly one row yields a path, read from the DATA column; any
			// other row count returns null.
			if ((cursor.getCount() != 1) || !cursor.moveToFirst()) {
			} else {
				filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} finally {
			// The cursor is closed on every path, including when getColumnIndexOrThrow throws.
			cursor.close();
		}
		return filePath;
	}


	private void adjustBannerVisible() {
		if (mLayBottom.getVisibility() == View.GONE) {
			mLayBottom.setVisibility(View.VISIBLE);
			mLayTop.setVisibility(View.VISIBLE);
		} else {
			mLayBottom.setVisibility(View.GONE);
			mLayTop.setVisibility(View.GONE);
		}
	}

	public void sendMail(String path) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// The rfc822 type narrows the chooser to apps that handle email messages; the photo is
		// attached as EXTRA_STREAM.
		intent.setType("message/rfc822");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
				""});
		// Add the subject
		intent.putExtra(
				android.content.Intent.EXTRA_SUBJECT,
				"subject");
		// Add the message
		intent.putExtra(android.content.Intent.EXTRA_TEXT, "body ");
		intent.putExtra(Intent.EXTRA_STREAM, ETGlobal.getUriFromFilePath(ShowPhotoFullActivity.this, path));
		startActivity(Intent.createChooser(intent, "Select email application."));
	}

	// #############################Delete Photo Begin #############################
	private void deletePhoto() {
		if (mImgPathList != null && mImgPathList.size() > 0) {
			new AlertDialog.Builder(ShowPhotoFullActivity.this).setMessage(
					getResources().getString(R.string.show_photo_delete)).setCancelable(true)
					.setPositiveButton(R.string.show_photo_delete_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							/** reset the pending delete path **/
							willDelete = null;

							if (mImgPathList != null && mImgPathList.size() > 0) {
								mWillDel = mViewPager.getCurrentItem();
								/** get fileName **/
								String filePath = mImgPathList.get(mWillDel);
								/** delete picture **/
								File f = new File(filePath);
								if (f.exists()) {
									// A null Uri leads straight to deleteItem; a non-null Uri is
									// handled only on API 30 and above.
									Uri uri = AlbumContentUtil.deletePicture(filePath, ShowPhotoFullActivity.this);
									if(uri == null){
										deleteItem();
									}else if (Build.VERSION.SDK_INT >= 30){
										// ask the user to confirm the MediaStore deletion
										willDelete = filePath;
										// Builds a system request asking the user to confirm
										// deleting this MediaStore item; the answer arrives in
										// onActivityResult with REQUEST_PERM_DELETE.
										PendingIntent pendingIntent = MediaStore.createDeleteRequest(getContentResolver(), Collections.singletonList(uri));
										try {
											// Portrait is locked while the confirmation is shown
											// and switched to landscape when the result returns.
											setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
											startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_PERM_DELETE, null, 0, 0, 0);

										} catch (IntentSender.SendIntentException ignored) {
										}
									}
								}
							}
						}
					}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			}).show();
		}
	}

	private void deleteItem(){
		ToastCompat.makeText(ShowPhotoFullActivity.this, getString(R.string.show_photo_delete_success), Toast.LENGTH_SHORT).show();

		// Removes by the stored index, so the list must not change between the confirmation and
		// this call.
		mImgPathList.remove(mWillDel);
		pagerAdapterLarge.notifyDataSetChanged();

		// Example: with 3 photos and index 2 removed, 2 is not below the new size 2, so page 1 is
		// shown and the guide reads "2 of 2"; removing index 0 instead shows index 0 as "1 of 2".
		if (mWillDel < mImgPathList.size()) {
			mViewPager.setCurrentItem(mWillDel);
			mTxGuide.setText((mWillDel + 1) + " of " + mImgPathList.size());
		} else {
			if (mImgPathList.size() > 0) {
				mViewPager.setCurrentItem(mImgPathList.size() - 1);
				mTxGuide.setText(mWillDel + " of " + mImgPathList.size());
			} else {
				// The last photo is gone, so the pager's views are cleared and the guide reads "0
				// of 0".
				mViewPager.removeAllViews();
				mTxGuide.setText("0 of 0");
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_PERM_DELETE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (resultCode == RESULT_OK) {
				// Reached only after the user confirms; the file is deleted by the path saved in
				// willDelete, then the list entry is removed.
				new File(willDelete).delete();
				deleteItem();
			}
		}
	}
}
