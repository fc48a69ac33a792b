/*
 * Gives subclasses shared activity setup: onCreate keeps the activity as mContext and sets the
 * layout whose resource id the subclass returns.
 */
package com.calravex.hplayer.base;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

public abstract class BaseActivity extends FragmentActivity
{
    protected Context mContext;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(getContentViewId());
    }
    
    protected abstract int getContentViewId();

}
