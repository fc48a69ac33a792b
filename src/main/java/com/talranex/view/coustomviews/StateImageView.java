/*
 * Image button whose background is a StateListDrawable built from three drawable attributes, for
 * the pressed, disabled and normal looks, with an optional fade between them. When attribute index
 * 1 is true or absent, the pressed image also shows while selected, and the view listens on the
 * default EventBus. Each click flips its selected state and posts a Message carrying its group
 * name and id, and other views of the same group that receive it deselect themselves. Registration
 * happens in the constructor and on attach, and is undone on detach.
 */
package com.talranex.view.coustomviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.rendaren.ipc.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 按钮状态背景 增加selected模式状态背景
 */
public class StateImageView extends androidx.appcompat.widget.AppCompatImageButton{

    /**
     * 动画持续时间
     */
    private int mDuration = 0;

    private Drawable mNormalDrawable;
    private Drawable mPressedDrawable;
    private Drawable mUnableDrawable;

    private final StateListDrawable  mStateBackground;

    /**
     * Array index is not match priority: StateListDrawable returns the first added entry that
     * matches, so the add order in setStateBackground decides which drawable wins.
     */
    private int[][] states;
    private String viewGroup = "";
    private boolean mSelectedMode;


    public StateImageView(Context context) {
        this(context, null);
    }

    public StateImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StateImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StateImageView);
        // Attributes are read by position in the StateImageView styleable; a missing index 1
        // defaults to true, and a missing group gives null.
        viewGroup = typedArray.getString(5);
        boolean normalSelected = typedArray.getBoolean(1,true);
        typedArray.recycle();

        states = new int[4][];
        // 默认selected true时 按下时为selected状态  false时 selected一直为false 功能类似于平常的按钮
        states[0] = new int[]{normalSelected ? android.R.attr.state_selected : android.R.attr.state_pressed, android.R.attr.state_enabled};
        states[1] = new int[]{android.R.attr.state_enabled, android.R.attr.state_focused};
        // A negated attribute id means the state must be absent, so this entry matches a disabled
        // view.
        states[3] = new int[]{android.R.attr.state_enabled*(-1)};
        states[2] = new int[]{android.R.attr.state_enabled};


        Drawable background = getBackground();
        if (background != null && background instanceof StateListDrawable) {
            mStateBackground = (StateListDrawable) background;
        } else {
            mStateBackground = new StateListDrawable();
        }
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.StateImageView);
        mNormalDrawable = a.getDrawable(2);
        mPressedDrawable = a.getDrawable(3);
        mUnableDrawable = a.getDrawable(4);

        setStateBackground(mNormalDrawable, mPressedDrawable,mUnableDrawable);

        mDuration = a.getInteger(0, mDuration);
        setAnimationDuration(mDuration);

        a.recycle();
        mSelectedMode = normalSelected;
        if(normalSelected){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the subscription after a detach and reattach; the isRegistered check avoids
        // EventBus rejecting a second registration.
        if(mSelectedMode && !EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
        super.onDetachedFromWindow();
    }


    public void setStateBackground(Drawable normal, Drawable pressed, Drawable unable) {

        mNormalDrawable = normal;
        mPressedDrawable = pressed;
        mUnableDrawable = unable;

        if (mPressedDrawable != null) {
            // Entries are only appended and earlier ones keep priority, so calling this again
            // cannot replace drawables already added; the catch-all enabled entry goes last so it
            // does not shadow pressed.
            mStateBackground.addState(states[0], mPressedDrawable);
            mStateBackground.addState(states[1], mPressedDrawable);
        }
        if (mUnableDrawable != null) {
            mStateBackground.addState(states[3], mUnableDrawable);
        }
        if (mNormalDrawable != null) {
            mStateBackground.addState(states[2], mNormalDrawable);
        }

        setBackgroundDrawable(mStateBackground);
    }

    /**
     * Set animation duration of image switch
     */
    public void setAnimationDuration(int duration) {
        mDuration = duration;
        mStateBackground.setEnterFadeDuration(mDuration);
        mStateBackground.setExitFadeDuration(mDuration);
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling and posting happen before the caller's listener runs, even outside
                // selected mode, and l may be null.
                v.setSelected(!v.isSelected());
                Message msg = new Message();
                msg.obj = viewGroup;
                msg.what = 9022;
                msg.arg1 = getId();
                EventBus.getDefault().post(msg);
                if(l!=null){
                    l.onClick(v);
                }
            }
        });
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Message msg) {
        // Clears selection only for a matching non-empty group sent from a different view id, so
        // views with equal ids, or with an empty group, never clear each other.
        if(msg.what == 9022 && msg.obj instanceof String && !TextUtils.isEmpty(viewGroup) && ((String) msg.obj).contentEquals(viewGroup) && getId() != msg.arg1){
            setSelected(false);
        }
    }

    public void setEnableAndAlpha(boolean enable){
        setEnabled(enable);
        setAlpha(enable ? 1.0f: 0.5f);
    }
}
