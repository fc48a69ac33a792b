/*
 * Looks up resources in this app's package by name at run time, such as a string whose key is
 * known only as text.
 */
package com.talranex.common.tools;

import android.content.Context;
import android.content.res.Resources;

public class ResourceUtil {
    private Context mContext;
    private Resources mResources;

    public ResourceUtil(Context mContext) {
        this.mContext = mContext;
        mResources = mContext.getResources();
    }

    public int getResId(String variableName, String resource) {
        String packageName = mContext.getApplicationInfo().packageName;
        // getIdentifier returns 0 when nothing matches, and getString(0) then throws
        // Resources.NotFoundException.
        return mResources.getIdentifier(variableName, resource, packageName);
    }

    public String getString(String key) {
        return mContext.getString(getResId(key, "string"));
    }
}
