/*
 * A TextView that reports the start and end of a press to an optional RoomBtnListener from
 * onTouchEvent, then hands the event on to TextView as usual.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.TextView;

public class RoomBtn extends TextView {
    public RoomBtn(Context context) {
        super(context);
    }

    public interface RoomBtnListener {
        void start();
        void stop();
    }

    RoomBtnListener mRoomBtnListener;

    public void setRoomBtnListener(RoomBtnListener roomBtnListener) {
        mRoomBtnListener = roomBtnListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN calls start() and only ACTION_UP or ACTION_CANCEL calls stop(); other
        // actions call neither.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mRoomBtnListener != null) {
                mRoomBtnListener.start();
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if (mRoomBtnListener != null) {
                mRoomBtnListener.stop();
            }
        }
        // Returning TextView's result means its clickable state decides whether the later events
        // of the gesture, including the UP that calls stop(), reach this view.
        return super.onTouchEvent(event);
    }
}
