/*
 * Lets the user pick an HDMI output resolution from a radio group and reports the choice as an
 * integer index. makeText sets the current index and a callback before calling show. onStart then
 * checks the matching radio button. Done reads the checked button's String tag, converts it to an
 * int and passes it to the callback.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import com.calravex.hplayer.util.Log
import com.rendaren.ipc.R

class HDMIResolutionDialog : Dialog {
    public var tv: TextView? = null
    /**
     * Current resolution index, expected from 0 to 3; makeText sets it before show so that onStart
     * can preselect it.
     */
    var res = 0
    var onOk: OnOk? = null
    var radioGroup: RadioGroup? = null

    /**
     * Only this constructor runs init, so the layout, radio group and listeners exist only for
     * dialogs built this way.
     */
    constructor(context: Context) : super(context, R.style.custom) {
        init()
    }

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context, cancelable, cancelListener
    ) {
    }

    constructor(context: Context, themeResId: Int) : super(context, themeResId) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SearchCameraDialog", "onCreate")
    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
        // Maps the index to a button, so res 2 checks res_1920_30; a value outside 0..3 matches no
        // branch and leaves the group as it is.
        when (res) {
            0 -> radioGroup?.check(R.id.res_3840_30)
            1 -> radioGroup?.check(R.id.res_1920_60)
            2 -> radioGroup?.check(R.id.res_1920_30)
            3 -> radioGroup?.check(R.id.res_1280_60)
        }
    }

    fun init() {
        setContentView(R.layout.dialog_hdmi_resolution)
        val cancel = findViewById<View>(R.id.dialog_new_user_cancel) as Button

        cancel.setOnClickListener { dismiss() }
        radioGroup = findViewById<View>(R.id.hdmi_resolution_group) as RadioGroup?

        val done = findViewById<View>(R.id.dialog_new_user_done) as Button
        done.setOnClickListener {
            // The checked button's tag holds the resolution index
            val v: View? = radioGroup?.findViewById(radioGroup!!.checkedRadioButtonId)
            val id = v?.tag as? String

            // A missing view or a non-String tag yields null, which skips the callback but still
            // dismisses the dialog.
            if (id != null) {
                // toInt throws NumberFormatException if the tag is not a decimal integer.
                val newRes = id.toInt()
                onOk?.onOk(newRes)
            }
            dismiss()
        }
    }


    interface OnOk {
        fun onOk(workMode: Int)
    }

    companion object {
        fun makeText(
            mcontext: Context,
            workMode: Int,
            ok: OnOk?
        ) {
            val dlg = HDMIResolutionDialog(mcontext)
            // An outside touch dismisses this dialog without calling onOk.
            dlg.setCanceledOnTouchOutside(true)
            dlg.res = workMode
            dlg.onOk = ok
            dlg.show()
        }
    }
}
