/*
 * Keeps the app's user list in memory and mirrors it as Gson JSON under the key "UserList" in the
 * private preferences file "EduUserInfo". init must run once with a context, because it loads the
 * saved list and supplies mSave. Every mutating method ends with sync, which rewrites the whole
 * list. At most one entry is meant to have isActive set, and selectedUser falls back to the first
 * entry when none does.
 */
package com.talranex.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calravex.hplayer.util.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class EduUserInfoList {
    /**
     * Marked volatile so the double-checked locking in getShareInstance never hands out a partly
     * built instance.
     */
    private volatile static EduUserInfoList shareInstance = null;
    private static Context mContext;

    private ArrayList<EduUserInfo> mList = new ArrayList<EduUserInfo>();

    private SharedPreferences mSave;
    private SharedPreferences.Editor editor;
    private Gson gson = new Gson();

    private EduUserInfoList()
    {

    }

    /**
     * Replaces whatever list was held with the saved one. An empty stored string means nothing has
     * been saved yet, so the list starts empty.
     */
    private void setContext(Context aContext)
    {
        mContext = aContext;
        String save = "EduUserInfo";

        mSave = mContext.getSharedPreferences(save, Context.MODE_PRIVATE);
        String json = mSave.getString("UserList", "");
        if (json.isEmpty()) {
            mList = new ArrayList<EduUserInfo>();
        }
        else{
            Type listType = new TypeToken<ArrayList<EduUserInfo>>() {}.getType();
            List<EduUserInfo> myModelList =  gson.fromJson(json, listType);
            mList =  new ArrayList<EduUserInfo>(myModelList);
        }
    }

    /**
     * Must be called before any method that reaches sync, since sync writes through mSave, which
     * is set only here.
     */
    public static void init(Context aContext)
    {
        EduUserInfoList.getShareInstance().setContext(aContext);
        Log.e("EduUserInfoList", "init instance");
    }

    public static EduUserInfoList getShareInstance()
    {
        if (shareInstance == null) {
            synchronized (EduUserInfoList.class) {
                if (shareInstance == null) {
                    shareInstance = new EduUserInfoList();
                    Log.e("EduUserInfoList", "null instance?");
                }
            }
        }
        return shareInstance;
    }

    // end of shareInstance

    public void addItemAndSelectIt(EduUserInfo aUser)
    {
        // The new user is marked active before the loop runs, and it is not in the list yet, so
        // the loop clears only the older entries.
        aUser.isActive = true;
        for (EduUserInfo user : mList)
        {
            user.isActive = false;
        }
        mList.add(aUser);
        sync();
    }

    public int size()
    {
        return mList.size();
    }

    /**
     * An index past the end returns null. A negative index still throws from ArrayList.get.
     */
    public EduUserInfo objectAtIndex(int aIndex)
    {
        if (aIndex >= mList.size())
        {
            return null;
        }
        return mList.get(aIndex);
    }

    /**
     * An index outside the list leaves every entry inactive, and selectedUser then falls back to
     * entry 0.
     */
    public void selectItem(int aIndex)
    {
        for (int i = 0 ; i < mList.size(); i++)
        {
            mList.get(i).isActive = (i == aIndex);
        }
        sync();
    }

    /**
     * Finds the entry by guid and copies five fields, leaving number, guid and isActive untouched.
     * When the stored object is the argument itself, the edits are already in place. sync runs
     * even when no guid matches.
     */
    public void update(EduUserInfo aUser)
    {
        for (int i = 0 ; i < mList.size(); i++)
        {
            if (mList.get(i).guid.contentEquals(aUser.guid))
            {
                EduUserInfo setUser = mList.get(i);
                if (setUser != aUser) {
                    setUser.name = aUser.name;
                    setUser.department = aUser.department;
                    setUser.school = aUser.school;
                    setUser.grade = aUser.grade;
                    setUser.nation = aUser.nation;
                }
                break;
            }
        }
        sync();
    }

    public void deleteItem(int position)
    {
        if (mList.size() <= position)
        {
            return;
        }
        // The active flag is read before removal, so that deleting the selected user moves the
        // selection to the new first entry.
        boolean reselect = mList.get(position).isActive;

        mList.remove(position);

        if (reselect && (mList.size() > 0) ) {
            mList.get(0).isActive = true;
        }
        sync();
    }

    public EduUserInfo selectedUser()
    {
        for (int i = 0 ; i < mList.size(); i++) {
            if (mList.get(i).isActive) {
                return mList.get(i);
            }
        }
        return (mList.size() > 0) ? mList.get(0) : null;
    }

    private void sync()
    {
        String json = gson.toJson(mList);
        mSave.edit().putString("UserList", json).apply();
    }
}
