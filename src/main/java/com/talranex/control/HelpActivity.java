/*
 * Shows the build's manual. onCreate sets the flavour theme, wires the back button and asks the
 * PDF view to load the asset named by ETVersion.pdfName(). The render callback fits the pages to
 * the view's width once they are first drawn. The error callback switches to showHelpImages, which
 * hides the PDF view and fills the two image views from ETVersion.
 */
package com.talranex.control;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

/**
 * The manual: the PDF that ETVersion.pdfName() names in the assets, page under page. When that
 * PDF cannot be shown, the flavour's help images (main screen and live view) take its place.
 */
public class HelpActivity extends AppCompatActivity {
    private PDFView pdfView;
    private View helpImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the layout inflated by setContentView is
        // styled with it.
        setTheme(ETVersion.getThemeID());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        findViewById(R.id.help_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        helpImages = findViewById(R.id.help_images);
        pdfView = findViewById(R.id.help_pdf_view);
        pdfView.fromAsset(ETVersion.pdfName())
                .onRender(new OnRenderListener() {
                    @Override
                    public void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight) {
                        // Runs after the first pages are drawn, when the page size is known, and
                        // scales them to fill the view's width.
                        pdfView.fitToWidth();
                    }
                })
                .onError(new OnErrorListener() {
                    @Override
                    public void onError(Throwable t) {
                        showHelpImages();
                    }
                })
                .load();
    }

    private void showHelpImages() {
        // GONE rather than INVISIBLE, so the PDF view gives up its room in the layout to the image
        // block shown below.
        pdfView.setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.help_main_image)).setImageResource(ETVersion.getMainHelpImageResourceID());
        ((ImageView) findViewById(R.id.help_live_image)).setImageResource(ETVersion.getLiveHelpImageResourceID());
        helpImages.setVisibility(View.VISIBLE);
    }
}
