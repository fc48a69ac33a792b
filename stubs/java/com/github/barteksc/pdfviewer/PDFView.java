// Stand-in for com.github.barteksc.pdfviewer.PDFView (android-pdf-viewer, Pdfium natives; not served):
// a small replacement that renders every page of a PDF asset with the framework's PdfRenderer into
// bitmaps shown one under the other in a vertical scroll view.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnPageErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class PDFView extends FrameLayout {
    private final LinearLayout pages;

    public PDFView(Context context) {
        this(context, null);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ScrollView scroll = new ScrollView(context);
        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(pages, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        addView(scroll, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Configurator fromAsset(String assetName) {
        return new Configurator(assetName);
    }

    /** Scales every page to the view's width, keeping its aspect ratio. */
    public void fitToWidth() {
        for (int i = 0; i < pages.getChildCount(); i++) {
            ImageView page = (ImageView) pages.getChildAt(i);
            page.setAdjustViewBounds(true);
            page.setScaleType(ImageView.ScaleType.FIT_CENTER);
            page.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    private int renderWidth() {
        int w = getWidth();
        return w > 0 ? w : getResources().getDisplayMetrics().widthPixels;
    }

    public class Configurator {
        private final String assetName;
        private OnRenderListener onRender;
        private OnErrorListener onError;
        private OnPageErrorListener onPageError;

        private Configurator(String assetName) {
            this.assetName = assetName;
        }

        public Configurator onRender(OnRenderListener listener) {
            onRender = listener;
            return this;
        }

        public Configurator onError(OnErrorListener listener) {
            onError = listener;
            return this;
        }

        public Configurator onPageError(OnPageErrorListener listener) {
            onPageError = listener;
            return this;
        }

        /** Renders the asset's pages now; an unreadable file goes to onError, a bad page to onPageError. */
        public void load() {
            // The library's PDFView decodes the document on a background task and draws pages
            // lazily. This stub does all its work on the calling thread and keeps a full-width
            // bitmap of every page in memory. Its listeners are called before load returns.
            pages.removeAllViews();
            PdfRenderer renderer = null;
            try {
                // PdfRenderer needs a seekable file descriptor: the asset is copied to the cache first.
                File file = new File(getContext().getCacheDir(), "pdfview_" + new File(assetName).getName());
                try (InputStream in = getContext().getAssets().open(assetName);
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
                int width = renderWidth();
                float firstWidth = 0, firstHeight = 0;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        if (i == 0) {
                            firstWidth = page.getWidth();
                            firstHeight = page.getHeight();
                        }
                        int height = Math.max(1, Math.round((float) width * page.getHeight() / page.getWidth()));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        ImageView view = new ImageView(getContext());
                        view.setImageBitmap(bitmap);
                        pages.addView(view, new LinearLayout.LayoutParams(width, height));
                    } catch (RuntimeException e) {
                        if (onPageError != null) {
                            onPageError.onPageError(i, e);
                        }
                    }
                }
                if (onRender != null) {
                    onRender.onInitiallyRendered(renderer.getPageCount(), firstWidth, firstHeight);
                }
            } catch (IOException | RuntimeException e) {
                if (onError != null) {
                    onError.onError(e);
                }
            } finally {
                if (renderer != null) {
                    renderer.close();
                }
            }
        }
    }
}
