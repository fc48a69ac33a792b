/*
 * Describes one selectable video resolution: its name, width w, height h, frame value f, device
 * index i, a selected flag (mIsRadio) and a use flag.
 */
package com.talranex.model.data;

public class RightDip {

    public String mName;

    public boolean mIsRadio = false;
    public boolean mIsUse = false;
    public int w = 0;
    public int h = 0;
    public int f = 0;
    public int i = 0;

    public RightDip(String name, boolean radio, boolean use, int w, int h, int frameR, int index) {
        mName = name;
        mIsRadio = radio;
        mIsUse = use;
        this.w = w;
        this.h = h;
        f = frameR;
        i = index;
    }
}
