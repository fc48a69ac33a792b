// Stand-in for com.reginald.editspinner.EditSpinner (not served): a small replacement, an editable
// text field whose drop-down (a ListPopupWindow over the adapter set with setAdapter) opens on a
// tap; picking an item puts its text into the field. Typing any other text stays possible.
package com.reginald.editspinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

public class EditSpinner extends AppCompatEditText {
    private ListAdapter mAdapter;
    private ListPopupWindow mPopup;

    public EditSpinner(Context context) {
        super(context);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    public void setAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        if (mPopup != null) {
            mPopup.setAdapter(adapter);
        }
    }

    public void showDropDown() {
        if (mAdapter == null || mAdapter.getCount() == 0 || getWindowToken() == null) {
            return;
        }
        if (mPopup == null) {
            mPopup = new ListPopupWindow(getContext());
            mPopup.setAnchorView(this);
            mPopup.setModal(true);
            mPopup.setAdapter(mAdapter);
            mPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectItem(position);
                }
            });
        }
        mPopup.show();
    }

    public void dismissDropDown() {
        if (mPopup != null) {
            mPopup.dismiss();
        }
    }

    /** Puts the text of the adapter's item at position into the field, cursor at the end. */
    public void selectItem(int position) {
        Object item = mAdapter.getItem(position);
        String text = item == null ? "" : item.toString();
        setText(text);
        setSelection(text.length());
        dismissDropDown();
    }

    @Override
    protected void onDetachedFromWindow() {
        dismissDropDown();
        super.onDetachedFromWindow();
    }
}
