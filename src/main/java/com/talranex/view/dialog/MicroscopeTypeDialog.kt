/*
 * Lets the user pick one microscope camera type from a radio group and reports it as an integer
 * work mode. makeText builds the dialog and stores the current mode before showing it. The
 * constructor has already inflated the layout and wired the buttons through init. onStart then
 * checks the radio button that matches the mode. Done reads the checked button's String tag,
 * parses it to Int and passes it to OnOk before dismissing, while Cancel dismisses with no
 * callback.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.calravex.hplayer.util.Log
import com.rendaren.ipc.R

/**
 * 相机类型
 *             0 -> X68040
 *             1 -> X66000
 *             2 -> X66410
 *             3 -> X71000
 *             4 -> X71010
 *             5 -> X71020
 *             6 -> X71020
 *             7 -> X71020
 *             8 -> X71020
 *             9 -> X66460
 */
class MicroscopeTypeDialog : Dialog {
    var onOk: OnOk? = null
    /**
     * Must be set before show(), because onStart reads it to preselect a button; values outside
     * 0..9 leave the group's checked state untouched.
     */
    var workMode: Int = 0
    var radioGroup: RadioGroup? = null
    var tv: TextView? = null

    companion object {
        fun makeText(mcontext: Context, workMode: Int, ok: OnOk?) {
            val dialog = MicroscopeTypeDialog(mcontext)
            dialog.setCanceledOnTouchOutside(true)
            dialog.workMode = workMode
            dialog.onOk = ok
            dialog.show()
        }
    }


    constructor(context: Context) : super(context, R.style.custom) {
        init()
    }

    interface OnOk {
        fun onOk(workMode: Int)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SearchCameraDialog", "onCreate")
    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
        // Example: workMode 6 checks R.id.xw71020_6; modes 5 to 8 each map to a distinct button
        // id.
        when (workMode) {
            0 -> radioGroup?.check(R.id.xw68040)
            1 -> radioGroup?.check(R.id.xw66000)
            2 -> radioGroup?.check(R.id.xw66410)
            3 -> radioGroup?.check(R.id.xw71000)
            4 -> radioGroup?.check(R.id.xw71010)
            5 -> radioGroup?.check(R.id.xw71020)
            6 -> radioGroup?.check(R.id.xw71020_6)
            7 -> radioGroup?.check(R.id.xw71020_7)
            8 -> radioGroup?.check(R.id.xw71020_8)
            9 -> radioGroup?.check(R.id.xw66460_9)
        }
    }

    /**
     * Unlike constructor(context), this and the next constructor skip init, so no layout is set
     * and radioGroup stays null.
     */
    constructor(context: Context, theme: Int) : super(context, theme)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context,
        cancelable,
        cancelListener
    )

    fun init() {
        setContentView(R.layout.dialog_microscope_type)
        findViewById<Button>(R.id.dialog_new_user_cancel)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
        radioGroup = findViewById<RadioGroup>(R.id.microscope_type)
        findViewById<Button>(R.id.dialog_new_user_done)!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The mode comes from the checked button's tag, not its id; a tag that is not a
                // String yields null, so no callback fires but the dialog still closes.
                val workMode = radioGroup?.let { radioGroup ->
                    val checkedRadioIndex = radioGroup.checkedRadioButtonId
                    val radioButton = radioGroup.findViewById<View>(checkedRadioIndex) as RadioButton
                    radioButton?.tag
                } as? String

                workMode?.let {
                    // Example: a tag of "9" becomes onOk(9); toInt throws on a non-numeric tag.
                    onOk?.onOk(workMode.toInt())
                }
                dismiss()
            }
        })
    }
}
