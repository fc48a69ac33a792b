/*
 * Collects a student's name, school, class, department, nation and number in a form that cannot be
 * cancelled. The form starts blank, or filled from an existing EduUserInfo. onCreate binds the six
 * text fields, fills them from mUserInfo when present, sizes the window and hands the save button
 * to the caller's listener. That listener can then call checkInput and userInfo, which copies the
 * field texts back into the same EduUserInfo object, or into a new one with a fresh GUID. Call
 * setCanCancel before the dialog is first created, since onCreate reads canCancel only once.
 */
package com.talranex.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talranex.model.EduUserInfo;
import com.rendaren.ipc.R;

import me.drakeet.support.toast.ToastCompat;

public class CreateUserDialog extends Dialog {
    private EditText text_department = null;
    private EditText text_name = null;
    private EditText text_grade = null;
    private EditText text_school = null;
    private EditText text_nation = null;
    private EditText text_number = null;

    Activity context;
    private TextView btn_save;
    private TextView btnClose;
    /**
     * Record being edited; it stays null for a new entry until userInfo creates one.
     */
    private EduUserInfo mUserInfo = null;
    private View.OnClickListener mClickListener;
    /**
     * Read once in onCreate to show or hide the close button; the default hides it.
     */
    private boolean canCancel = false;

    public CreateUserDialog(Activity context, EduUserInfo user, View.OnClickListener listener) {
        super(context);
        this.context = context;
        mClickListener = listener;
        mUserInfo = user;
    }

    public CreateUserDialog(Activity context) {
        super(context);
        this.context = context;
    }

    public CreateUserDialog(Activity context, View.OnClickListener listener) {
        super(context);
        this.context = context;
        mClickListener = listener;
    }

    /**
     * Only the name is required: null or empty text shows a short toast and returns false, and the
     * other fields may be blank. Call only after onCreate, because text_name is null until then.
     */
    public boolean checkInput() {
        if (text_name.getText() == null || text_name.getText().toString().isEmpty()) {
            ToastCompat.makeText(context, R.string.str_empty_name, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.create_user_dialog);

        text_name = findViewById(R.id.text_student_name);
        text_school = findViewById(R.id.text_student_school);
        text_grade = findViewById(R.id.text_student_class);
        text_department = findViewById(R.id.text_student_department);
        text_nation = findViewById(R.id.text_student_nation);
        text_number = findViewById(R.id.text_student_num);

        text_nation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action hides the keyboard and is consumed; other actions return
                // false and fall through to the default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(text_nation.getWindowToken(), 0);
                    handled = true;
                }
                return handled;
            }
        });

        // Fill the form from the record passed to the first constructor; the other two
        // constructors leave it null, so the form starts empty.
        if (mUserInfo != null){
            text_name.setText(mUserInfo.name);
            text_department.setText(mUserInfo.department);
            text_school.setText(mUserInfo.school);
            text_grade.setText(mUserInfo.grade);
            text_nation.setText(mUserInfo.nation);
            text_number.setText(mUserInfo.number);
        }

        Window dialogWindow = this.getWindow();
        Display d = context.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        // Width is 80% of the display width, for example 1080 px gives 864 px; the height keeps
        // the window's own value.
        p.width = (int) (d.getWidth() * 0.8);
        dialogWindow.setAttributes(p);

        btn_save = findViewById(R.id.btn_save_pop);
        // The dialog adds no save logic of its own. With the single-argument constructor the
        // listener is null, and the button then has no click handler.
        btn_save.setOnClickListener(mClickListener);
        btnClose = findViewById(R.id.btn_close_pop);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // canCancel is read only here, so calling setCanCancel after the dialog has been created
        // does not change the button.
        btnClose.setVisibility(canCancel ? View.VISIBLE : View.GONE);

        // The back key and outside touches never dismiss the dialog; only the close button (when
        // shown) or the caller can.
        setCancelable(false);
    }

    /**
     * On the first call for a new entry, creates a record with a new GUID. It then overwrites all
     * six fields with the current texts, so repeated calls return the same object with the latest
     * input. onCreate must have run first.
     */
    public EduUserInfo userInfo(){
        if (mUserInfo == null) {
            mUserInfo = new EduUserInfo();
            mUserInfo.generateGUID();
        }

        mUserInfo.name = text_name.getText().toString();
        mUserInfo.department = text_department.getText().toString();
        mUserInfo.school = text_school.getText().toString();
        mUserInfo.grade = text_grade.getText().toString();
        mUserInfo.nation = text_nation.getText().toString();
        mUserInfo.number = text_number.getText().toString();

        return mUserInfo;

    }

    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }
}
