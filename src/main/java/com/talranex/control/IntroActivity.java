/*
 * Runs a two-slide introduction built on the AppIntro library and closes when the user presses
 * Done. The activity opens the "UCamInfo" preferences and hands that handle to FirstSlide before
 * the slide builds any view. FirstSlide's checkbox mirrors ETGlobal.sIsShowHelp and writes every
 * change both to that global and to the preferences. SecondSlide only inflates its layout and
 * shows an image that ETVersion chooses at run time. The bar, separator, Skip button and vibration
 * are set up here, right after the slides are added.
 */
package com.talranex.control;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.talranex.app.ETGlobal;
import com.talranex.common.tools.ETVersion;
import com.rendaren.ipc.R;

public class IntroActivity extends AppIntro
{
    /**
     * Opened in onCreate, before any slide exists, and passed to FirstSlide so the checkbox writes
     * to the same file the activity opened.
     */
    protected SharedPreferences mSave;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // FirstSlide saves the "com.talranex.show.help" choice to this "UCamInfo" file (mode 0,
        // private); NetWorkActivity opens the same file name.
        mSave = getSharedPreferences("UCamInfo",0);
        ETGlobal.initStatusBar(this);

        // Slides appear in the order they are added. FirstSlide gets the preferences handle as a
        // plain field, not through its arguments Bundle.
        addSlide(FirstSlide.newInstance(mSave));
        addSlide(SecondSlide.newInstance());

        //By default, the color of the progress bar used to indicate how many slides are left depends on
        //the color of the slide. To override this, you can use one of the following methods:
        /**
         * Sets the color of the progress bar indicating how many slides are left.
         *
         * @param barColor the new bar color in the ARGB format.
         */
        showSeparator(false);
        setBarColor(Color.TRANSPARENT);

        /**
         * Sets the color of the separator between the slide and bottom bar.
         *
         * @param separatorColor the new separator color in the ARGB format.
         */
        showSeparator(false);
        setSeparatorColor(Color.TRANSPARENT);

        // Hide Skip button.
        showSkipButton(false);
        // The Skip button is hidden, so the progress button is the only way forward. On the last
        // slide it becomes Done, which leads to onDonePressed.
        setProgressButtonEnabled(true);

        // Change the text
        setDoneText(getString(R.string.app_intro_done_button));

        // Turn vibration off.
        setVibrate(false);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Nothing is saved here. The help choice was already written when the checkbox changed, so
        // closing the activity is all that is left to do.
        finish();
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);

    }

    /**
     * Second slide. It reads its layout id from the arguments Bundle and fills one image view in
     * that layout.
     */
    public static class SecondSlide extends Fragment {
        private static final String ARG_LAYOUT_RES_ID = "layoutResId";

        private int layoutResId;
        private ImageView mImageView;

        public static SecondSlide newInstance() {
            SecondSlide sampleSlide = new SecondSlide();

            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT_RES_ID, R.layout.layout_intro_second);
            sampleSlide.setArguments(args);

            return sampleSlide;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // If the arguments or the key are missing, layoutResId stays 0, and inflating id 0 in
            // onCreateView throws Resources.NotFoundException.
            if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
                layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(layoutResId, container, false);

            mImageView = view.findViewById(R.id.live_help_imageview);
            // The picture comes from ETVersion at run time rather than from the layout, so the
            // same layout can show a different image per build.
            mImageView.setImageResource(ETVersion.getLiveHelpImageResourceID());

            return view;
        }
    }

    /**
     * First slide. Shows the main help image and a checkbox that turns the help display on or off,
     * saving the choice at once.
     */
    public static class FirstSlide extends Fragment {
        private static final String ARG_LAYOUT_RES_ID = "layoutResId";

        private int layoutResId;

        private ImageView mImageView;
        private AppCompatCheckBox mCheckBox;
        /**
         * Set only by newInstance, outside the arguments Bundle. When the system recreates the
         * fragment this field is null, which the listener handles.
         */
        private SharedPreferences mSave;

        public static FirstSlide newInstance(SharedPreferences save) {
            FirstSlide sampleSlide = new FirstSlide();

            Bundle args = new Bundle();
            args.putInt(ARG_LAYOUT_RES_ID, R.layout.layout_intro_first);
            sampleSlide.setArguments(args);
            sampleSlide.mSave = save;

            return sampleSlide;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            if (getArguments() != null && getArguments().containsKey(ARG_LAYOUT_RES_ID)) {
                layoutResId = getArguments().getInt(ARG_LAYOUT_RES_ID);
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(layoutResId, container, false);


            mCheckBox = view.findViewById(R.id.main_help_checkbox);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mCheckBox.getLayoutParams();

            // The saved state is applied before the listener is attached, so this initial
            // setChecked does not write anything back to the preferences.
            mCheckBox.setChecked(ETGlobal.sIsShowHelp);
            mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The global is updated first, so the in-memory choice still holds even if the
                    // preferences write below throws and is only logged.
                    ETGlobal.sIsShowHelp = isChecked;
                    try {
                        if (mSave == null) {
                            // Covers the recreated-fragment case: reopens the same "UCamInfo" file
                            // with mode 0 from the checkbox's context.
                            mSave = buttonView.getContext().getSharedPreferences("UCamInfo", 0);
                        }
                        // apply() updates the in-memory preferences at once and writes to disk in
                        // the background, so the UI thread is not blocked.
                        mSave.edit().putBoolean("com.talranex.show.help",isChecked).apply();;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mImageView = view.findViewById(R.id.main_help_imageview);
            mImageView.setImageResource(com.talranex.common.tools.ETVersion.getMainHelpImageResourceID());

            return view;
        }
    }
}
