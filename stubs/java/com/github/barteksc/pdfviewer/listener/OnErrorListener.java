// Stand-in for barteksc android-pdf-viewer's OnErrorListener (not served): part of the PDFView replacement.
package com.github.barteksc.pdfviewer.listener;

public interface OnErrorListener {
    void onError(Throwable t);
}
