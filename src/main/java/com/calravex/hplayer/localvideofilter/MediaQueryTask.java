/*
 * Scans one directory off the main thread and turns each entry of type 1 into a MediaInfo with a
 * saved thumbnail image. The entries collect in one shared list. After each entry is added,
 * onProgressUpdate hands that list to the listener with last false. onPostExecute then hands it
 * over with last true. Set searchPath and thumbnailPath before calling execute.
 */
package com.calravex.hplayer.localvideofilter;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;

import com.calravex.hplayer.entity.FileInfo;
import com.calravex.hplayer.entity.MediaInfo;
import com.calravex.hplayer.util.FileManager;
import com.calravex.hplayer.util.Log;
import com.calravex.hplayer.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class MediaQueryTask extends AsyncTask<Context, Integer, List<MediaInfo>> {

	/**
	 * The same list object goes to the listener on every update, so earlier results keep growing
	 * in place.
	 */
	private ArrayList<MediaInfo> mediaInfoList = new ArrayList<MediaInfo>();
	private QueryListener listener;

	public void setQueryListener(QueryListener l) {
		this.listener = l;
	}

	public static interface QueryListener {
		/**
		 * last is false for progress reports and true for the single final report.
		 */
		void onResult(List<MediaInfo> mediaInfoList, boolean last);
	}

	@Override
	protected List<MediaInfo> doInBackground(Context... params) {
		// Only the first Context is read, so execute needs at least one.
		Context context = params[0];
		// When storage is not mounted, nothing is scanned, but the listener still receives the
		// empty list with last true.
		if (Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED)) {
			Log.i(MediaQueryTask.class.getSimpleName(),"doing background");
			getMediaInfo(context);
		}
		return mediaInfoList;
	}

	@Override
	protected void onPostExecute(List<MediaInfo> result) {
		if (listener != null)
			listener.onResult(result, true);
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
		Log.i(MediaQueryTask.class.getSimpleName(),"onProgressUpdate");
		if (listener != null)
			listener.onResult(mediaInfoList, false);
	}

	private void getMediaInfo(Context context) {
		if (searchPath==null)
		{
			// With no path set, the scan falls back to the first media directory.
			searchPath = PathUtil.getMediaDirectorie()[0];
		}
		
		List<FileInfo> listFiles = FileManager.getFilesList(searchPath);
		if (listFiles!=null) {
			for (FileInfo cur : listFiles) {
				try {
					if (cur.getType() == 1) {
						MediaInfo mediaInfo = new MediaInfo();
						mediaInfo.setPath(cur.getPath());// 视频路径
						mediaInfo.setName(cur.getName());// 名称
						mediaInfo.setSize(cur.getLength());// 长度
						mediaInfo.setTitle(cur.getName());// 标题
						mediaInfo.setTime(cur.getLastModified());// 时间
						mediaInfo.setMimeType(String.valueOf(cur.getType()));// 类型
						mediaInfo.setMediaID(String.valueOf(cur.getName()
								.hashCode()));// id
						// "clip.mp4" becomes "clip" and then thumbnailPath/clip.jpg, so files that
						// share a base name share one thumbnail. A name without a dot makes
						// substring throw, and that entry is skipped.
						String name = cur.getName().substring(0,
								 cur.getName().lastIndexOf("."));
						
						String thumbnailPathAbsolute = thumbnailPath +File.separator  + name + ".jpg";
						extractThumnail(mediaInfo.getPath(), thumbnailPathAbsolute);
						mediaInfo.setThumbnailPath(thumbnailPathAbsolute);// 缩略图
						
						mediaInfoList.add(mediaInfo);
						publishProgress(mediaInfoList.size());
					}
				} catch (Exception e) {
					// A failure drops only the current entry, and the loop goes on.
					e.printStackTrace();
				}
			}
		}
	}
	
	public String searchPath;
	public String thumbnailPath;

	// 创建视频缩略图
	public static void extractThumnail(String mediaPath,
			String thumbnailPathAbsolute) {
		Bitmap bitmap = null;
		File file = new File(thumbnailPathAbsolute);
		if (file.exists())
		{
			// An existing thumbnail is reused without any extraction.
			return;
		}
		MediaMetadataRetriever retriever = null;
		try {
			retriever = new MediaMetadataRetriever();
			retriever.setDataSource(mediaPath);
			// 取得视频的一帧图片
			bitmap = retriever.getFrameAtTime(-1);
			Log.i(MediaQueryTask.class.getSimpleName(),"thumb not exists try MediaMetadataRetriever");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (retriever != null) {
				try {
					retriever.release();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (bitmap == null) {
			// 最多尝试10次
			for (int i = 0; i < 10; i++) {
				FFmpegMediaMetadataRetriever ffRetriever = null;
				try {
					// 没有的话 使用FFmpeg
					ffRetriever = new FFmpegMediaMetadataRetriever();
					ffRetriever.setDataSource(mediaPath);
					bitmap = ffRetriever.getFrameAtTime();
					Log.i(MediaQueryTask.class.getSimpleName(),"thumb not exists try FFmpegMediaMetadataRetriever");
					break;
				} catch (Exception e) {
					e.printStackTrace();

					try {
						Thread.sleep(10);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				} finally {
					if (ffRetriever != null) {
						try {
							ffRetriever.release();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		Log.i(MediaQueryTask.class.getSimpleName(),"get media "+mediaPath+" "+bitmap+" ");
		// Nothing is written when both retrievers failed to produce a frame.
		if (!file.exists() && bitmap != null)
			FileManager.saveBitmap(
					thumbnailPathAbsolute,
					FileManager
							.fitBitmap(bitmap, 400));
	}
}
