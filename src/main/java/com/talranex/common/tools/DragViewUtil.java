package com.talranex.common.tools;

import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user drag a view around inside its parent with one finger. Taps on the view's children
 * still reach them; only touches that land on the view itself drag it.
 */
public class DragViewUtil {

    public interface ViewMoveListener {
        /**
         * The drag ended with the view's top-left corner at (left, top) in its parent.
         */
        void moveDidFinish(int top, int left);

        /**
         * A finger went down on the view.
         */
        void touchOnView();
    }

    public static void drag(View view) {
        drag(view, null);
    }

    public static void drag(final View view, final ViewMoveListener listener) {
        view.setOnTouchListener(new View.OnTouchListener() {
            private float lastX;
            private float lastY;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        moved = false;
                        if (listener != null) {
                            listener.touchOnView();
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        int dx = (int) (event.getRawX() - lastX);
                        int dy = (int) (event.getRawY() - lastY);
                        if (dx == 0 && dy == 0) {
                            return true;
                        }
                        int left = v.getLeft() + dx;
                        int top = v.getTop() + dy;
                        View parent = (View) v.getParent();
                        if (parent != null) {
                            // Keeps the whole view inside the parent.
                            left = Math.max(0, Math.min(left, parent.getWidth() - v.getWidth()));
                            top = Math.max(0, Math.min(top, parent.getHeight() - v.getHeight()));
                        }
                        v.layout(left, top, left + v.getWidth(), top + v.getHeight());
                        lastX = event.getRawX();
                        lastY = event.getRawY();
                        moved = true;
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (moved && listener != null) {
                            listener.moveDidFinish(v.getTop(), v.getLeft());
                        }
                        return true;
                }
                return false;
            }
        });
    }
}
