// Stand-in for AppIntro (com.github.paolorotolo.appintro.AppIntro) for androidx: the served 4.1.0
// is built on the old support library. A small replacement: the slides in a ViewPager (the first
// ViewPager of getLayoutId()'s layout, or a built one when it is 0), a bottom bar with Skip and
// Next/Done buttons, and onSlideChanged once the new slide's view exists.
package com.github.paolorotolo.appintro;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    protected ViewPager pager;

    private final List<Fragment> fragments = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private LinearLayout bottomBar;
    private View separator;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean skipButtonEnabled = true;
    private boolean progressButtonEnabled = true;
    private boolean vibrate = false;
    private int currentPosition = -1;

    /** The activity's layout; 0 lets AppIntro build a plain pager with a bottom bar. */
    protected int getLayoutId() {
        return 0;
    }

    public ViewPager getPager() {
        return pager;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context ctx = this;
        // No page indicator is built here, so the slides show no progress dots, unlike the
        // AppIntro library, which shows a dot indicator under the slides.
        bottomBar = new LinearLayout(ctx);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        skipButton = new Button(ctx);
        skipButton.setText("SKIP");
        nextButton = new Button(ctx);
        nextButton.setText("NEXT");
        doneButton = new Button(ctx);
        doneButton.setText("DONE");
        bottomBar.addView(skipButton);
        bottomBar.addView(new View(ctx), new LinearLayout.LayoutParams(0, 1, 1f));
        bottomBar.addView(nextButton);
        bottomBar.addView(doneButton);
        separator = new View(ctx);
        separator.setBackgroundColor(Color.WHITE);

        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
            pager = findPager(getWindow().getDecorView());
            if (pager == null) {
                throw new IllegalStateException("AppIntro layout needs a ViewPager");
            }
            LinearLayout bottom = new LinearLayout(ctx);
            bottom.setOrientation(LinearLayout.VERTICAL);
            bottom.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            bottom.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addContentView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        } else {
            LinearLayout root = new LinearLayout(ctx);
            root.setOrientation(LinearLayout.VERTICAL);
            pager = new ViewPager(ctx);
            root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
            root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            root.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            setContentView(root);
        }
        if (pager.getId() == View.NO_ID) {
            pager.setId(View.generateViewId());
        }
        adapter = new FragmentPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                return fragments.get(position);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pageSelected(position);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzz();
                onSkipPressed(currentSlide());
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzz();
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buzz();
                onDonePressed(currentSlide());
            }
        });
        updateButtons();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The first slide is announced once the pager has laid it out.
        if (currentPosition < 0 && !fragments.isEmpty()) {
            pageSelected(pager.getCurrentItem());
        }
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager) {
            return (ViewPager) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ViewPager found = findPager(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Fragment currentSlide() {
        int i = pager.getCurrentItem();
        return i >= 0 && i < fragments.size() ? fragments.get(i) : null;
    }

    private void pageSelected(int position) {
        final Fragment oldSlide = currentPosition >= 0 && currentPosition < fragments.size() ? fragments.get(currentPosition) : null;
        final Fragment newSlide = position < fragments.size() ? fragments.get(position) : null;
        currentPosition = position;
        updateButtons();
        dispatchSlideChanged(oldSlide, newSlide, 50);
    }

    /** Calls onSlideChanged when the new slide's view exists, waiting for it on the main looper. */
    private void dispatchSlideChanged(final Fragment oldSlide, final Fragment newSlide, final int triesLeft) {
        if (newSlide == null || newSlide.getView() != null || triesLeft == 0) {
            if (!isFinishing()) {
                onSlideChanged(oldSlide, newSlide);
            }
            return;
        }
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (newSlide == currentSlide()) {
                    dispatchSlideChanged(oldSlide, newSlide, triesLeft - 1);
                }
            }
        }, 20);
    }

    private void updateButtons() {
        boolean last = pager == null || pager.getCurrentItem() >= fragments.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(progressButtonEnabled && !last ? View.VISIBLE : View.GONE);
        doneButton.setVisibility(progressButtonEnabled && last ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(skipButtonEnabled || progressButtonEnabled ? View.VISIBLE : View.GONE);
    }

    private void buzz() {
        if (vibrate) {
            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(20);
            }
        }
    }

    public void addSlide(@NonNull Fragment fragment) {
        fragments.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void showSeparator(boolean show) {
        separator.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setBarColor(int color) {
        bottomBar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
        updateButtons();
    }

    public void setProgressButtonEnabled(boolean enabled) {
        progressButtonEnabled = enabled;
        updateButtons();
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }
}
