// Stand-in for Snacky (de.mateware.snacky), which is not served: builds a material Snackbar at the
// bottom of the activity's content, green for success() and red for error(), with its optional
// action; where the activity's theme does not allow a Snackbar, a Toast shows the text instead.
package de.mateware.snacky;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Toast;

import com.google.android.material.snackbar.Snackbar;

public class Snacky {
    public static final int LENGTH_INDEFINITE = Snackbar.LENGTH_INDEFINITE;
    public static final int LENGTH_SHORT = Snackbar.LENGTH_SHORT;
    public static final int LENGTH_LONG = Snackbar.LENGTH_LONG;

    private final Builder builder;
    private final int color;

    private Snacky(Builder builder, int color) {
        this.builder = builder;
        this.color = color;
    }

    public static Builder builder() {
        return new Builder();
    }

    public void show() {
        Activity activity = builder.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        CharSequence text = builder.text != null ? builder.text
                : builder.textRes != 0 ? activity.getString(builder.textRes) : "";
        View content = activity.findViewById(android.R.id.content);
        try {
            Snackbar bar = Snackbar.make(content, text, builder.duration);
            bar.getView().setBackgroundColor(color);
            if (builder.actionClickListener != null || builder.actionTextRes != 0) {
                bar.setAction(builder.actionTextRes != 0 ? activity.getString(builder.actionTextRes) : "",
                        builder.actionClickListener);
            }
            bar.show();
        } catch (IllegalArgumentException e) {
            Toast.makeText(activity, text, builder.duration == LENGTH_SHORT ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
        }
    }

    public static class Builder {
        private Activity activity;
        private CharSequence text;
        private int textRes;
        private int duration = LENGTH_SHORT;
        private int actionTextRes;
        private View.OnClickListener actionClickListener;

        public Builder setActivity(Activity activity) {
            this.activity = activity;
            return this;
        }

        public Builder setText(int resId) {
            this.textRes = resId;
            this.text = null;
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setActionText(int resId) {
            this.actionTextRes = resId;
            return this;
        }

        public Builder setActionClickListener(View.OnClickListener listener) {
            this.actionClickListener = listener;
            return this;
        }

        public Snacky success() {
            return new Snacky(this, Color.rgb(0x4C, 0xAF, 0x50));
        }

        public Snacky error() {
            return new Snacky(this, Color.rgb(0xF4, 0x43, 0x36));
        }
    }
}
