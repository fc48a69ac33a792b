/*
 * Lists the local videos and plays a tapped one. onCreate sets up the list, makes a thumbnails
 * folder in the cache and starts MediaQueryTask on a worker pool. Each result reaches onResult,
 * which refills mMediaList for the adapter, and onItemClick hands the chosen entry to
 * PlayerActivity. onDestroy detaches the listener and cancels the task.
 */
package com.calravex.hplayer.ui.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravex.hplayer.R;
import com.calravex.hplayer.base.BaseActivity;
import com.calravex.hplayer.entity.MediaInfo;
import com.calravex.hplayer.localvideofilter.MediaQueryTask;
import com.calravex.hplayer.util.FileManager;
import com.squareup.picasso.Picasso;
import com.talranex.app.ETGlobal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The player's home: the local videos (MediaQueryTask, in the folder where ETGlobal keeps the
 * student's videos and screen recordings) as a list with thumbnails; a tap plays one in
 * PlayerActivity.
 */
public class MainActivity extends BaseActivity implements MediaQueryTask.QueryListener, AdapterView.OnItemClickListener
{
    /**
     * Shared by onResult, the adapter and onItemClick. Its contents are replaced but the list
     * object never is, so the adapter always reads this same list.
     */
    private final ArrayList<MediaInfo> mMediaList = new ArrayList<MediaInfo>();
    private BaseAdapter mAdapter;
    private MediaQueryTask mQueryTask;

    @Override
    protected int getContentViewId()
    {
        return R.layout.activity_hplayer_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ListView listView = (ListView) findViewById(R.id.hplayer_video_list);
        listView.setEmptyView(findViewById(R.id.hplayer_empty));
        mAdapter = new VideoListAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        File thumbnailDir = new File(getCacheDir(), "thumbnails");
        thumbnailDir.mkdirs();
        mQueryTask = new MediaQueryTask();
        mQueryTask.searchPath = ETGlobal.userVideoPath();
        mQueryTask.thumbnailPath = thumbnailDir.getAbsolutePath();
        mQueryTask.setQueryListener(this);
        // The thread pool lets the query run beside other AsyncTasks instead of waiting on the
        // default serial executor.
        mQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mContext);
    }

    @Override
    public void onResult(List<MediaInfo> mediaInfoList, boolean last)
    {
        // Each call replaces the whole list with the given one, and a null list leaves it empty;
        // the last flag is not read.
        mMediaList.clear();
        if (mediaInfoList != null)
        {
            mMediaList.addAll(mediaInfoList);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        MediaInfo media = mMediaList.get(position);
        Intent intent = new Intent(mContext, PlayerActivity.class);
        // If a PlayerActivity is already on top, it receives the new file through onNewIntent
        // instead of a second instance being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PlayerActivity.EXTRA_PLAY_URL, media.getPath());
        intent.putExtra(PlayerActivity.EXTRA_NAME, media.getName());
        startActivity(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The listener is set to null before cancelling. cancel(true) may also interrupt the
        // task's thread while it is still running.
        mQueryTask.setQueryListener(null);
        mQueryTask.cancel(true);
    }

    private class VideoListAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mMediaList.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mMediaList.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A row is inflated only when the list has no recycled row to hand over.
            if (convertView == null)
            {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.video_item, parent, false);
            }
            MediaInfo media = mMediaList.get(position);
            ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
            TextView info = (TextView) convertView.findViewById(R.id.info);
            // For example, a size of 1536 bytes is shown as "1.50 KB" under the name.
            info.setText(media.getName() + "\n" + FileManager.sizeAddUnit(media.getSize()));
            if (media.getThumbnailPath() != null)
            {
                // Picasso loads the file off the main thread and shows the default image when the
                // file cannot be read or decoded.
                Picasso.get().load(new File(media.getThumbnailPath())).error(R.drawable.image_default_bg).into(thumbnail);
            }
            else
            {
                thumbnail.setImageResource(R.drawable.image_default_bg);
            }
            return convertView;
        }
    }
}
