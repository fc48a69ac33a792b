// Stand-in for barteksc android-pdf-viewer's OnPageErrorListener (not served): part of the PDFView replacement.
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
    void onPageError(int page, Throwable t);
}
