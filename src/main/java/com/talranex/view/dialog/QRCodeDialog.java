/*
 * Displays a QR code image file full-screen, with buttons to save it to the photo album or share
 * it through the system chooser. The path given to the constructor is used for decoding, copying
 * and sharing. The file is decoded once for display and read again on each button tap. makeText
 * builds the dialog with the dialog_msg theme and shows it at once.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.talranex.app.ETGlobal;
import com.talranex.app.KoPaApplication;
import com.talranex.common.tools.AlbumContentUtil;
import com.rendaren.ipc.R;

import java.io.File;

import me.drakeet.support.toast.ToastCompat;

/**
 * 显示QRCode照片
 */
public class QRCodeDialog extends Dialog {
    /**
     * Set in init; the click handlers use the captured constructor parameter instead.
     */
    private Context context;
    private View contentView;
    private ImageView imageView;
    private View.OnClickListener onClickListener;


    public QRCodeDialog(Context context, String fullPath, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init(context, fullPath);
    }

    public QRCodeDialog(Context context, int themResId, String fullPath) {
        super(context, themResId);
        init(context, fullPath);
    }

    public QRCodeDialog(Context context, String fullPath) {
        super(context, R.style.confirm_dialog);
        init(context, fullPath);
    }

    private void init(Context context, String fullPath) {
        this.context = context;
        Window window = this.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.gravity = Gravity.CENTER;
        // Fill-parent in both directions, with centered gravity, makes the window cover the
        // screen.
        wl.height = WindowManager.LayoutParams.FILL_PARENT;
        wl.width = WindowManager.LayoutParams.FILL_PARENT;
        window.setAttributes(wl);
        // Unlike the other dialogs in this package, a touch outside cancels this one.
        this.setCanceledOnTouchOutside(true);

        this.contentView = View.inflate(context, R.layout.dp_qrcode_dialog, null);
        this.setContentView(contentView);
        imageView = (ImageView) findViewById(R.id.image_view);

        // Decoding runs on the calling thread. A file that cannot be decoded gives null, which
        // leaves the image view empty.
        Bitmap shareBitmap = BitmapFactory.decodeFile(fullPath);
        imageView.setImageBitmap(shareBitmap);
        final Button saveAblum = (Button) findViewById(R.id.save_ablum);
        saveAblum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving copies the file to a DCIM path built from its path, adds it to the album
                // records and asks the gallery to index it, then shows the success toast.
                String exportfullPath = ETGlobal.getSDcardDCIMFile(fullPath);
                ETGlobal.copySdcardFile(fullPath, exportfullPath);
                AlbumContentUtil.getUtil().addNewPhotoRecord(exportfullPath);
                ETGlobal.galleryAddPic(KoPaApplication.getAppContext(), exportfullPath);
                ToastCompat.makeText(context, R.string.show_photo_export_success, Toast.LENGTH_SHORT).show();
            }
        });
        Button shareBtn = (Button) findViewById(R.id.share);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("image/*");
                if (Build.VERSION.SDK_INT >= 24) {
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri fileUri = FileProvider.getUriForFile(context,
                        "com.rendaren.kopa_wifi_edu.fileprovider", new File(fullPath));
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                } else {
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(fullPath)));
                }
                // The chooser lets the user pick the app that receives the image.
                shareIntent = Intent.createChooser(shareIntent, "");
                context.startActivity(shareIntent);
            }
        });
        setContentView(contentView);
    }

    /**
     * Static shortcut that builds the dialog with the dialog_msg theme and shows it immediately;
     * the dialog is not returned.
     */
    public static void makeText(Context context, String fullPath) {
        QRCodeDialog dialog = new QRCodeDialog(context, R.style.dialog_msg, fullPath);
        dialog.show();
    }
}
