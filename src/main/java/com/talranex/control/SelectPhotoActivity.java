/*
 * Lets the user pick a single photo, reusing ShowPhotoActivity but hiding its select control and
 * bottom bar and showing four columns. A tap opens a yes/no confirmation naming the file. Only the
 * yes handler returns the photo's full path under "image_path" with RESULT_OK and closes the
 * screen.
 */
package com.talranex.control;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.talranex.app.ETGlobal;
import com.talranex.view.dialog.ConfirmDialog;
import com.rendaren.ipc.R;

public class SelectPhotoActivity extends ShowPhotoActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void findView() {
        super.findView();

        select.setVisibility(View.GONE);
        mLayBottom.setVisibility(View.GONE);
        gridView.setNumColumns(4);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void touchOnPhoto(final String url) {

        // The message is built from the file name taken from the full path. The "no" button is
        // given a null listener, so declining sets no result here.
        ConfirmDialog.makeText(this, null, getString(R.string.str_upload_file_now,ETGlobal.getFileNameFromFullPath(url)), getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("image_path",url);
                SelectPhotoActivity.this.setResult(Activity.RESULT_OK,intent);
                SelectPhotoActivity.this.finish();
            }
        }, getString(R.string.no),null);
    }
}
