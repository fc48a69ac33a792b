/*
 * Shows a full-window license dialog. The one-context constructor inflates the layout, loads a PDF
 * asset named by a string resource into a PDF viewer, and wires two buttons. Agreeing stores a
 * true flag in shared preferences and closes the dialog. Disagreeing closes it and calls the
 * application's exit routine. Back presses are swallowed, and makeText shows the dialog so that
 * outside touches cannot close it.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import com.github.barteksc.pdfviewer.PDFView
import com.github.barteksc.pdfviewer.listener.OnRenderListener
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.app.KoPaApplication
import com.talranex.common.tools.ETVersion
import com.rendaren.ipc.R

class EulaDialog : Dialog {

    lateinit var pdfView: PDFView

    /**
     * Only this constructor calls init, so the other two give a dialog with no content or button
     * listeners.
     */
    constructor(context: Context) : super(context, R.style.custom) {
        init()
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context, cancelable, cancelListener
    )

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SearchCameraDialog", "onCreate")
        // Sizes the window to the global width and height once the dialog is created.
        window?.setLayout(ETGlobal.W, ETGlobal.H)

    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
    }

    fun init() {
        setContentView(R.layout.dialog_eula)
        pdfView = findViewById<View>(R.id.pdfView) as PDFView
        val agreeButton = findViewById<Button>(R.id.agree_button)!!
        agreeButton.setOnClickListener {
            // commit writes synchronously, so the flag is stored before the dialog closes.
            KoPaApplication.getAppContext().sharePreference.edit().putBoolean(
                "com.did.agree.eula",
                true
            ).commit()
            dismiss()
        }
        val disagreeButton = findViewById<Button>(R.id.disagree_button)!!
        disagreeButton.setOnClickListener {
            dismiss()
            KoPaApplication.exitAppList()
        }
        // When getEula returns null, init stops here: the buttons stay wired, but nothing is
        // loaded into the PDF view.
        if (ETVersion.getEula() == null) return
        // The string resource holds the asset file name that fromAsset opens.
        val eULAContent = context.getString(ETVersion.getEula())
        pdfView.fromAsset(eULAContent)
            .onRender(object : OnRenderListener {
                override fun onInitiallyRendered(nbPages: Int, pageWidth: Float, pageHeight: Float) {
                    // After the first render, zooms so the page width fills the view.
                    pdfView.fitToWidth()
                }
            })
            .onError {
            }
            .onPageError { page, t ->
            }
            .load()
    }

    /**
     * Empty override: the back key neither cancels nor dismisses, so only a button closes the
     * dialog.
     */
    override fun onBackPressed() {

    }


    interface OnOk {
        fun onOk(workMode: Int)
    }

    companion object {
        /**
         * Builds and shows a new dialog; touches outside it do not close it.
         */
        fun makeText(
            mcontext: Context
        ) {
            val dlg = EulaDialog(mcontext)
            dlg.setCanceledOnTouchOutside(false)
            dlg.show()
        }
    }
}
