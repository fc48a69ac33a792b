/*
 * Lets the user browse, highlight and act on the entries of the shared EduUserInfoList instance.
 * The adapter reads the count and the rows straight from that shared list on every redraw. It
 * keeps the highlighted row index in its selectedItem field, which the edit, select and delete
 * buttons read. The buttons call into the UserClick callback, which makeText installs through
 * setIps before showing; callers run update after changing the shared list so the rows redraw.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calravex.hplayer.util.Log;
import com.talranex.model.EduUserInfo;
import com.talranex.model.EduUserInfoList;
import com.rendaren.ipc.R;

public class UserListDialog extends Dialog {
	private ListView list;
	Context context;
    MyAdapter mMyAdapter;
    private ImageButton button;
    private int selectIndex=-1;
    UserClick click;
    private View.OnClickListener onClickListener;
    
    public UserListDialog(Context context) {
        super(context, R.style.custom);
        this.context=context;
        init();
    }

    public UserListDialog(Context context, View.OnClickListener onClickListener){
        super(context, R.style.custom);
        this.context=context;
        init();
    }

    public UserListDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
    }

    public void init() {
        setContentView(R.layout.dialog_user_list);
        list = (ListView) findViewById(R.id.user_info_list);
        mMyAdapter=new MyAdapter();
        list.setAdapter(mMyAdapter);
        // Tapping a row only moves the highlight. The shared list's active user changes only
        // through the select button.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mMyAdapter.setSelectedItem(position);
				mMyAdapter.notifyDataSetChanged();
			}
		});
        
        button = (ImageButton) findViewById(R.id.addUser);
        button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// click must be set through setIps before this button is tapped.
				click.addUser();
			}
		});
        
        findViewById(R.id.closeUserList).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        
        findViewById(R.id.editUser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// selectedItem starts at -1, so edit, select and delete do nothing until a row has
				// been tapped.
				if (mMyAdapter.selectedItem >= 0) {
					click.edit(EduUserInfoList.getShareInstance().objectAtIndex(mMyAdapter.selectedItem));
				}
			}
		});
        
        findViewById(R.id.selectUser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMyAdapter.selectedItem >= 0) {
					// The shared list is updated before the callback runs, so userDidSelect sees
					// the new selection. The redraw then moves the active marker.
					EduUserInfoList.getShareInstance().selectItem(mMyAdapter.selectedItem);
					click.userDidSelect(mMyAdapter.selectedItem);
					mMyAdapter.notifyDataSetChanged();
				}
			}
		});
        
        findViewById(R.id.deleteUser).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mMyAdapter.selectedItem >= 0) {
					// The callback does the deleting. The redraw afterwards picks up the new count
					// from the shared list.
					click.deleteUser(mMyAdapter.selectedItem);
					mMyAdapter.notifyDataSetChanged();
				}
			}
		});
    }
    /**
     * Stores the UserClick callback that every action button calls, then redraws the rows.
     */
    public void setIps(UserClick click){
    	this.click=click;
        mMyAdapter.notifyDataSetChanged();
    }
  
    public static UserListDialog makeText(Context context,UserClick click){
    	UserListDialog dialog = new UserListDialog(context);
    	dialog.setIps(click);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return dialog;
    }

    /**
     * Redraws from the shared list. Call it after adding or editing a user outside the dialog.
     */
    public void update(){
    	mMyAdapter.notifyDataSetChanged();
    }
    
    public class MyAdapter extends BaseAdapter{
    	/**
    	 * Index of the highlighted row, or -1 when none. Row taps set it.
    	 */
    	private int selectedItem = -1;
        @Override
        public int getCount() {
            // Reads the shared list each time, so after any notifyDataSetChanged the row count
            // follows additions and deletions.
            return EduUserInfoList.getShareInstance().size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent) {
            if(convertView==null){
                convertView= LayoutInflater.from(context).inflate(R.layout.user_item,null);
            }
            // Text color and background are both set on every bind, because a recycled row would
            // otherwise keep the highlight of the row it showed before. The highlighted row gets
            // black text on gray; the others get white text on a transparent background.
            int textColor = position == selectedItem? Color.BLACK : Color.WHITE;
            //edu user info
            EduUserInfo eduUserInfo = EduUserInfoList.getShareInstance().objectAtIndex(position);
            //init view
            TextView name= (TextView) convertView.findViewById(R.id.student_name);
            name.setText(eduUserInfo.name);
            name.setTextColor(textColor);
            TextView school = (TextView) convertView.findViewById(R.id.student_school);
            school.setText(eduUserInfo.school);
            school.setTextColor(textColor);
            TextView department = (TextView) convertView.findViewById(R.id.student_department);
            department.setText(eduUserInfo.department);
            department.setTextColor(textColor);
            TextView cls = (TextView) convertView.findViewById(R.id.student_class);
            cls.setText(eduUserInfo.grade);
            cls.setTextColor(textColor);
            cls = (TextView) convertView.findViewById(R.id.student_class);
            cls.setText(eduUserInfo.grade);
            cls.setTextColor(textColor);
            TextView number = (TextView) convertView.findViewById(R.id.student_number);
            number.setText(eduUserInfo.number);
            number.setTextColor(textColor);
            
            ImageView active = (ImageView) convertView.findViewById(R.id.calibration_selected);
            // An inactive user's marker is made fully transparent instead of removed, so the row
            // keeps the same layout either way. A recycled row may still hold the selected image,
            // but at alpha 0 it is invisible.
            if (eduUserInfo.isActive) {
				active.setImageResource(R.drawable.user_selected);
				active.setAlpha(1.0f);
				Log.i("UserList", eduUserInfo.name + " active");
			} else {
				Log.i("UserList", eduUserInfo.name + " not active");
				active.setAlpha(0.0f);
			}
            if (position == selectedItem) {
            	convertView.setBackgroundColor(Color.GRAY);
            } else {
            	convertView.setBackgroundColor(0);
            }
            return convertView;
        }
        public void setSelectedItem (int index) {
        	this.selectedItem = index;
        }
    }
    
    public interface UserClick {
    	void edit(EduUserInfo userInfo);
    	void addUser();
    	void userDidSelect(int index);
    	void deleteUser(int index);
    }

}
