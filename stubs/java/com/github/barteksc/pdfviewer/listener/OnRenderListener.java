// Stand-in for barteksc android-pdf-viewer's OnRenderListener (not served): part of the PDFView replacement.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}
