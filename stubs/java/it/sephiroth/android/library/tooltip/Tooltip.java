// Stand-in for sephiroth's android tooltip library (it.sephiroth.android.library.tooltip, not served):
// a small replacement keeping the Tooltip.make(Context, Builder) chain; the tooltip is a plain popup
// with the text next to the anchor, shown after the show delay and closed by touch or time-out.
package it.sephiroth.android.library.tooltip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class Tooltip {

    public enum Gravity { LEFT, RIGHT, TOP, BOTTOM, CENTER }

    public interface TooltipView {
        void show();

        void hide();

        boolean isShown();
    }

    public static TooltipView make(Context context, Builder builder) {
        return new TooltipViewImpl(context, builder);
    }

    public static class ClosePolicy {
        boolean insideClose, insideConsume, outsideClose, outsideConsume;

        public ClosePolicy insidePolicy(boolean close, boolean consume) {
            insideClose = close;
            insideConsume = consume;
            return this;
        }

        public ClosePolicy outsidePolicy(boolean close, boolean consume) {
            outsideClose = close;
            outsideConsume = consume;
            return this;
        }
    }

    public static class AnimationBuilder {
        public static final AnimationBuilder DEFAULT = new AnimationBuilder();
    }

    public static class Builder {
        final int id;
        View anchor;
        Gravity gravity = Gravity.BOTTOM;
        ClosePolicy closePolicy = new ClosePolicy();
        long closeTimeout;
        long activateDelay;
        long showDelay;
        CharSequence text;
        int maxWidth;
        int styleId;
        boolean arrow;
        boolean overlay;
        AnimationBuilder animation;
        boolean built;

        public Builder(int id) {
            this.id = id;
        }

        public Builder anchor(View view, Gravity gravity) {
            this.anchor = view;
            this.gravity = gravity;
            return this;
        }

        public Builder closePolicy(ClosePolicy policy, long timeout) {
            this.closePolicy = policy;
            this.closeTimeout = timeout;
            return this;
        }

        public Builder activateDelay(long ms) {
            this.activateDelay = ms;
            return this;
        }

        public Builder showDelay(long ms) {
            this.showDelay = ms;
            return this;
        }

        public Builder text(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder maxWidth(int maxWidth) {
            this.maxWidth = maxWidth;
            return this;
        }

        public Builder withStyleId(int styleId) {
            this.styleId = styleId;
            return this;
        }

        public Builder withArrow(boolean arrow) {
            this.arrow = arrow;
            return this;
        }

        public Builder withOverlay(boolean overlay) {
            this.overlay = overlay;
            return this;
        }

        public Builder floatingAnimation(AnimationBuilder animation) {
            this.animation = animation;
            return this;
        }

        public Builder build() {
            built = true;
            return this;
        }
    }

    static class TooltipViewImpl implements TooltipView {
        private final Builder builder;
        private final TextView textView;
        private final PopupWindow popup;
        private long shownAt;

        TooltipViewImpl(Context context, Builder builder) {
            this.builder = builder;
            // The popup applies only text and maxWidth from the Builder; id, styleId, arrow,
            // overlay and the floating animation are stored but never read. In the library these
            // draw an arrow toward the anchor, an overlay on the anchor, the given style and a
            // floating motion; here the look is a fixed dark box with white text and pixel
            // padding.
            textView = new TextView(context);
            textView.setText(builder.text);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(24, 16, 24, 16);
            if (builder.maxWidth > 0) {
                textView.setMaxWidth(builder.maxWidth);
            }
            popup = new PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            popup.setBackgroundDrawable(new ColorDrawable(0xE0333333));
            popup.setOutsideTouchable(builder.closePolicy.outsideClose);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches count only once the activate delay has passed.
                    if (SystemClock.uptimeMillis() - shownAt < builder.activateDelay) {
                        return false;
                    }
                    boolean outside = event.getAction() == MotionEvent.ACTION_OUTSIDE;
                    if (outside && builder.closePolicy.outsideClose) {
                        hide();
                        return builder.closePolicy.outsideConsume;
                    }
                    if (!outside && event.getAction() == MotionEvent.ACTION_DOWN && builder.closePolicy.insideClose) {
                        hide();
                        return builder.closePolicy.insideConsume;
                    }
                    return false;
                }
            });
        }

        @Override
        public void show() {
            final View anchor = builder.anchor;
            if (anchor == null) {
                return;
            }
            anchor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (anchor.getWindowToken() == null) {
                        return;
                    }
                    textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    int x = (anchor.getWidth() - textView.getMeasuredWidth()) / 2;
                    int y = 0;
                    // Gravity.CENTER gets no branch of its own, so it is placed like BOTTOM:
                    // centred below the anchor. The library places a CENTER tooltip over the
                    // anchor instead.
                    if (builder.gravity == Gravity.TOP) {
                        y = -(anchor.getHeight() + textView.getMeasuredHeight());
                    } else if (builder.gravity == Gravity.LEFT) {
                        x = -textView.getMeasuredWidth();
                        y = -anchor.getHeight();
                    } else if (builder.gravity == Gravity.RIGHT) {
                        x = anchor.getWidth();
                        y = -anchor.getHeight();
                    }
                    shownAt = SystemClock.uptimeMillis();
                    popup.showAsDropDown(anchor, x, y);
                    if (builder.closeTimeout > 0) {
                        anchor.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                hide();
                            }
                        }, builder.closeTimeout);
                    }
                }
            }, builder.showDelay);
        }

        @Override
        public void hide() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        @Override
        public boolean isShown() {
            return popup.isShowing();
        }
    }
}
