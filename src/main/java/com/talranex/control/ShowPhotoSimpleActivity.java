/*
 * Shows one image file, whose path comes in the "url" extra, full screen in a one-page pager.
 * Tapping the image shows or hides the top and bottom bars, and the bottom bar has buttons to
 * export, share or close. onCreate reads the path, findView builds the bottom buttons, setListener
 * tracks the page index, and init attaches the adapter. The adapter decodes the bitmap when the
 * page is created and recycles it when the page is destroyed. All buttons go through one click
 * listener that switches on Integer tags.
 */
package com.talranex.control;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.talranex.app.ETGlobal;
import com.talranex.common.image.ETImage;
import com.talranex.common.image.PhotoView;
import com.talranex.common.image.PhotoViewAttacher;
import com.talranex.common.tools.AlbumContentUtil;
import com.talranex.common.tools.ETTool;
import com.talranex.view.coustomviews.ShowPhotoViewPager;
import com.rendaren.ipc.R;

import java.io.File;

import me.drakeet.support.toast.ToastCompat;

public class ShowPhotoSimpleActivity extends BaseActivity {

	private ShowPhotoViewPager mViewPager;
	private PopupWindow popupWindow = null;
	private final static int CLICK_CLOSE  = 1;
	private final static int CLICK_EXPORT = 4;
	private final static int CLICK_ALBUM  = 6;
	private final static int CLICK_SHARE  = 8;
	private int mWillDel = 0;
	private LinearLayout mLayBottom;
	private RelativeLayout mLayTop;

	private static final String LOG_TAG = "ShowPhotoSimpleActivity";

	String url = "";
	int    currentPosition = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_photo_simple);

		Intent intent = getIntent();
		// Read before init, because the adapter's instantiateItem copies url when the pager first
		// builds its page.
		url = intent.getStringExtra("url");

		// findView must run first: setListener and init both use mViewPager, and initBottomView
		// adds buttons to mLayBottom.
		findView();
		setListener();
		init();
   }

	@Override
	public void findView() {
		mViewPager = (ShowPhotoViewPager) findViewById(R.id.vp_photos);

		mLayBottom = (LinearLayout)findViewById(R.id.lay_bottom);
		mLayTop = (RelativeLayout)findViewById(R.id.lay_top_banner);

		findViewById(R.id.btn_album).setTag(CLICK_ALBUM);
		findViewById(R.id.btn_album).setOnClickListener(clickListenerBottom);

		initBottomView();
	}

	@Override
	public void init() {
		mViewPager.setAdapter(pagerAdapterLarge);
		// The adapter reports one page, so currentPosition is 0 here and onPageSelected can only
		// set it to 0.
		mViewPager.setCurrentItem(currentPosition);
	}

	@Override
	public void setListener() {
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int arg0) {
				currentPosition = arg0;
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	private View.OnClickListener clickListenerBottom = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Every view wired to this listener must carry an Integer tag from setTag, since the
			// tag is unboxed before the switch; a tag not listed falls to default and does
			// nothing.
			int tag = (Integer) v.getTag();
			switch (tag) {
				case CLICK_ALBUM:
					finish();
					break;
				case CLICK_EXPORT:
					exportPhoto();
					break;
				case CLICK_SHARE:
					sharePhoto();
					break;
				default:
					break;
			}
		}
	};
	private PagerAdapter pagerAdapterLarge = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the PhotoView itself as the page key, so an identity
			// comparison matches a page to its view.
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and rebuild the page on every
			// notifyDataSetChanged instead of keeping it.
			return PagerAdapter.POSITION_NONE;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			PhotoView iv = new PhotoView(ShowPhotoSimpleActivity.this);
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			iv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			String imageUrl = url;
			try {
				// The two size arguments are integer fractions of ETGlobal.W; with W at 1080 they
				// are 6480/7 = 925 and 4320/5 = 864.
				Bitmap mBitmap = ETImage.readBitmap(imageUrl, ETGlobal.W * 6 / 7, ETGlobal.W * 4 / 5);
				Drawable drawable = new BitmapDrawable(mBitmap);
				iv.setImageDrawable(drawable);
				container.addView(iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			// 缩放组件监听
			iv.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
											
				@Override
				public void onViewTap(View arg0, float arg1, float arg2) {
					adjustBannerVisible();
				}
			});
			return iv;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			ImageView iv = (ImageView) object;
			// The drawable is cast to BitmapDrawable because instantiateItem sets one, and the
			// bitmap is recycled so its pixel memory goes as soon as the page leaves the pager.
			if (iv != null && ((BitmapDrawable) iv.getDrawable()).getBitmap() != null) {
				Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
				bitmap.recycle();				
			}
			container.removeView(iv);
		}
	};
	
	private void sharePhoto() {
		// ETGlobal turns the file path into a Uri that the receiving app gets through
		// EXTRA_STREAM, and the chooser lets the user pick that app.
		Uri uri = ETGlobal.getUriFromFilePath(this, url);
		
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
		shareIntent.setType("image/*");
		startActivity(Intent.createChooser(shareIntent, getString(R.string.str_share)));		
	}

	private void exportPhoto() {
		new AlertDialog.Builder(this)
				.setMessage(getResources().getString(R.string.show_photo_export))
				.setCancelable(true).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
						// The copy keeps the source file name and goes into
						// ETGlobal.userImagePath(). The album record and the success toast follow,
						// and an exception there skips the toast.
						String oriPath = url;
						String fileName = ETGlobal.getFileNameFromFullPath(url);
						String target = (ETGlobal.userImagePath()+File.separator+fileName);
						ETGlobal.copySdcardFile(oriPath, target);

						try {
							AlbumContentUtil.getUtil().addNewPhotoRecord(target);
							ToastCompat.makeText(ShowPhotoSimpleActivity.this, getString(R.string.show_photo_export_success), ToastCompat.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						
					}
				}).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						arg0.dismiss();
					}
				}).show();
	}

	private void adjustBannerVisible() {
			// Both bars switch together, keyed on the bottom bar's state, so they stay in step
			// after each tap.
			if(mLayBottom.getVisibility() == View.GONE){
				mLayBottom.setVisibility(View.VISIBLE);
				mLayTop.setVisibility(View.VISIBLE);
			}else{
				mLayBottom.setVisibility(View.GONE);
				mLayTop.setVisibility(View.GONE);
			}
	}


	private void initBottomView() {
		// Despite the variable name, this is the top banner; its background alpha is set to 200 of
		// 255.
		View bottomView = findViewById(R.id.lay_top_banner);;
		Drawable drawable = bottomView.getBackground();
		drawable.setAlpha(200);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ETTool.dip2px(this.getApplicationContext(), 20), ETTool.dip2px(getApplicationContext(),20));
		// Both buttons get the same right margin; with W at 1080 and D at 3 it is (1080 - 720 -
		// 20) / 4 = 85, and the cast truncates before the integer division.
		lp.rightMargin = (int) (ETGlobal.W - ETGlobal.D * 60 * 4 - 20) / 4;
		Button export = new Button(this);
		export.setBackgroundResource(R.drawable.ic_export);
		export.setTag(CLICK_EXPORT);
		export.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(export, lp);

		lp = new LinearLayout.LayoutParams(
				ETTool.dip2px(this.getApplicationContext(), 30), ETTool.dip2px(getApplicationContext(),30));
		lp.rightMargin = (int) (ETGlobal.W - ETGlobal.D * 60 * 4 - 20) / 4;
		Button share = new Button(this);
		share.setBackgroundResource(R.drawable.ic_menu_share);
		
		share.setTag(CLICK_SHARE);
		share.setOnClickListener(clickListenerBottom);
		mLayBottom.addView(share, lp);
	}

}
