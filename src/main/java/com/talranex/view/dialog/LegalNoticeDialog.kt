/*
 * Shows a full-window dialog that displays the text of the legal_notice.txt asset in a TextView,
 * with a back button that closes it. The one-context constructor builds everything, and makeText
 * shows a dialog that outside touches cannot close.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.rendaren.ipc.R

class LegalNoticeDialog : Dialog {

    lateinit var textView: TextView

    /**
     * Only this constructor runs init; the other two leave the dialog without content.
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
        window?.setLayout(ETGlobal.W, ETGlobal.H)
    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
    }

    fun init() {
        setContentView(R.layout.dialog_legal_notice)
        textView = findViewById<View>(R.id.legalNotice) as TextView

        // Reads the whole asset into memory on the calling thread; use closes the reader even if
        // reading throws, and a missing asset throws out of the constructor.
        val text = context.assets.open("legal_notice.txt").bufferedReader().use {
            it.readText()
        }

        textView.text = text

        // The id comes from the OpenCV library's R class; if the layout has no view with that id,
        // the !! throws.
        val backButton = findViewById<Button>(org.opencv.R.id.back)!!
        backButton.setOnClickListener { dismiss() }
    }

    interface OnOk {
        fun onOk(workMode: Int)
    }

    companion object {
        fun makeText(
            mcontext: Context
        ) {
            val dlg = LegalNoticeDialog(mcontext)
            dlg.setCanceledOnTouchOutside(false)
            dlg.show()
        }
    }
}
