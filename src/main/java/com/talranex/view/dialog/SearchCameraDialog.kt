/*
 * Shows cameras in a list, highlights the one whose name equals selectedName, and hands the tapped
 * camera to OnOk before dismissing. The list lives in ips, which the inner adapter reads on each
 * bind; setIps and the LiveData observer both replace it and ask the adapter to redraw. makeText
 * constructs the dialog, fills ips, then either subscribes to CameraSearcher or hides the refresh
 * button and hint, and finally sets the hint and shows it. The refresh button shows a searching
 * message and calls CameraSearcher.refresh(), whose results arrive through the observer.
 */
package com.talranex.view.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.Observer
import com.calravex.hplayer.util.Log
import com.talranex.app.ETGlobal
import com.talranex.common.camera.CameraSearcher
import com.rendaren.ipc.R
import org.jetbrains.anko.onClick

/**
 * The dialog is its own LifecycleOwner so CameraSearcher's LiveData is delivered only while it is
 * started; the registry reaches CREATED in onCreate, STARTED in onStart and DESTROYED in onStop.
 */
class SearchCameraDialog : Dialog, LifecycleOwner {
    var ips: List<CameraSearcher.Camera>? = null
    var selectedName: String? = null
    lateinit var btnSwitchCamera: ImageView
    var onOk: OnOk? = null
    /**
     * Time in ms of the previous LiveData delivery; a delivery at most 1 ms later updates ips but
     * skips the UI refresh, e.g. previous 1000 and new 1001 gives 1, which is not > 1.
     */
    var lastUpdateTime: Long = 0

    private var list: ListView? = null
    var tv: TextView? = null
    var mMyAdapter: MyAdapter? = null
    private lateinit var lifecycleRegistry: LifecycleRegistry

    companion object {
        fun makeText(
            mcontext: Context, hint: String?, selectedName: String?, ips: List<CameraSearcher.Camera>?,
            showRefreshButton: Boolean = true, cancelOnOutside: Boolean, onOk: OnOk?
        ) {
            val dialog = SearchCameraDialog(mcontext)
            dialog.setIps(ips, onOk)
            dialog.selectedName = selectedName
            dialog.setCanceledOnTouchOutside(cancelOnOutside)
            // Only the refreshable dialog observes the searcher; otherwise the list stays fixed to
            // the ips passed in here.
            if (showRefreshButton) dialog.registerToSearcher()
            else {
                dialog.btnSwitchCamera.visibility = View.GONE
                dialog.tv?.visibility = View.GONE
            }

            // setHint runs after setIps, so its text replaces the found-cameras count that setIps
            // wrote; the short overload passes a null hint. With no cameras the no_camera string
            // is shown instead.
            if (ips.isNullOrEmpty()) {
                dialog.setHint(mcontext.resources.getString(R.string.no_camera));
            } else {
                dialog.setHint(hint)
            }

            dialog.show()
        }

        /**
         * Shorthand with no hint, refresh enabled and cancel-on-outside-touch on.
         */
        fun makeText(
            mcontext: Context,
            selected: String?,
            ips: List<CameraSearcher.Camera>?,
            onOk: OnOk?
        ) {
            makeText(mcontext, null, selected, ips, true, true, onOk)
        }
    }


    constructor(context: Context) : super(context, R.style.custom) {
        init()
    }

    interface OnOk {
        fun onOk(ip: CameraSearcher.Camera?)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i("SearchCameraDialog", "onCreate")
        lifecycleRegistry.markState(Lifecycle.State.CREATED)
    }

    override fun onStart() {
        super.onStart()
        Log.i("SearchCameraDialog", "onStart")
        lifecycleRegistry.markState(Lifecycle.State.STARTED)
    }

    override fun onStop() {
        super.onStop()
        Log.i("SearchCameraDialog", "onStop")
        lifecycleRegistry.markState(Lifecycle.State.DESTROYED)
    }

    /**
     * Rows depend only on ips and position; getItem and getItemId return fixed values and clicks
     * are handled per row in getView.
     */
    inner class MyAdapter : BaseAdapter() {
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getCount(): Int {
            Log.i("SearchCameraDialog", "getCount:" + (ips?.size ?: 0))
            return ips?.size ?: 0
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
            var mconvertView = convertView
            Log.i("SearchCameraDialog", "getView")
            if (mconvertView == null) {
                mconvertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, null)
            }
            val textView = mconvertView?.findViewById<View>(android.R.id.text1) as? TextView
            textView?.text = ips?.get(position)?.cameraName
            // Colors are set in both branches because a recycled convertView still carries the
            // previous row's highlight.
            if (selectedName != null && ips?.get(position)?.cameraName != null && selectedName!!.contentEquals(
                    ips!!.get(position).cameraName
                )
            ) {
                textView?.setTextColor(Color.WHITE)
                mconvertView?.setBackgroundColor(context.resources.getColor(R.color.ios7_blue2))
            } else {
                textView?.setTextColor(Color.BLACK)
                mconvertView?.setBackgroundColor(Color.TRANSPARENT)
            }
            // The listener is reattached on every bind so a recycled row reports the camera at its
            // current position.
            mconvertView?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    onOk?.onOk(ips?.get(position))
                    dismiss()
                }
            })
            return mconvertView
        }
    }

    constructor(context: Context, theme: Int) : super(context, theme)

    constructor(context: Context, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context,
        cancelable,
        cancelListener
    )

    fun init() {
        setContentView(R.layout.dialog_camera_list)
        // Created in the constructor so getLifecycle and registerToSearcher work before show().
        lifecycleRegistry = LifecycleRegistry(this)
        list = findViewById<View>(R.id.list) as ListView
        tv = findViewById<View>(R.id.hint) as TextView
        btnSwitchCamera = findViewById<View>(R.id.btn_switch_camera) as ImageView
        btnSwitchCamera.onClick {
            tv?.setText(R.string.searching)
            CameraSearcher.refresh()
        }
        mMyAdapter = MyAdapter()
        list!!.adapter = mMyAdapter
    }

    fun registerToSearcher() {
        // With this dialog as owner, values are delivered only while STARTED, so updates begin
        // after show() and end at onStop; toList() stores a separate list rather than the
        // searcher's own collection.
        CameraSearcher.cameraListLiveData.observe(this, Observer { it ->
            ips = it?.toList()
            if ((System.currentTimeMillis() - lastUpdateTime) > 1) {
                ETGlobal.runOnMainThreadSure(Runnable {
                    // An empty result leaves the current hint, such as the searching message, in
                    // place.
                    if (!ips.isNullOrEmpty()) {
                        tv?.text = context.getString(R.string.found_cameras, ips?.size?.toString())
                    };
                    mMyAdapter?.notifyDataSetChanged();
                })
            }
            lastUpdateTime = System.currentTimeMillis()
        });
    }

    fun setIps(ips: List<CameraSearcher.Camera>?, onOk: OnOk?) {
        this.onOk = onOk
        this.ips = ips
        // The non-null assertion depends on init having run, which only constructor(context) does.
        mMyAdapter!!.notifyDataSetChanged()

        if (!ips.isNullOrEmpty()) {
            tv?.text = context.getString(R.string.found_cameras, this.ips?.size?.toString())
        }
    }

    fun setHint(text: String?) {
        tv!!.text = text
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }
}
