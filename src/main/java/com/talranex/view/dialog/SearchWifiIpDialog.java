/*
 * Lists strings in a picker dialog. makeText creates the dialog, hands over the list and callback
 * through setIps, chooses the hint text and shows it. The inner adapter reads the dialog's ips
 * list directly, and tapping a row passes that row's text to OnOk and then dismisses. Only the
 * single-argument constructor calls init, which the adapter and the hint depend on.
 */
package com.talranex.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rendaren.ipc.R;

import java.util.List;

public class SearchWifiIpDialog extends Dialog {
	private ListView list;
	Context context;
    TextView tv;
    private List<String> ips;
    OnOk onOk;
    MyAdapter mMyAdapter;
    public SearchWifiIpDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context=context;
    }

    public SearchWifiIpDialog(Context context, int theme) {
        super(context, theme);
        this.context=context;
    }

    public SearchWifiIpDialog(Context context) {
        super(context, R.style.custom);
        this.context=context;
        init();
    }

    public void init() {
        setContentView(R.layout.dialog_list);
        list = (ListView) findViewById(R.id.list);
        tv = (TextView) findViewById(R.id.hint);
        mMyAdapter=new MyAdapter();
        list.setAdapter(mMyAdapter);
    }
    /**
     * Keeps the caller's list reference as it is, then asks the list view to redraw from it.
     */
    public void setIps(List<String> ips,OnOk onOk){
    	this.onOk=onOk;
        this.ips=ips;
        mMyAdapter.notifyDataSetChanged();
    }
    public void setHint(String result_hint){
    	tv.setText(result_hint);
    }
    public static void makeText(Context context,String result_hint,List<String> ips,OnOk onOk){
    	SearchWifiIpDialog dialog = new SearchWifiIpDialog(context);
    	dialog.setIps(ips,onOk);
        dialog.setCanceledOnTouchOutside(true);
    	// A null or empty list swaps in the no-results hint and ignores result_hint; otherwise the
    	// given hint is shown.
    	if(ips==null||ips.size()==0){
    		dialog.setHint(context.getResources().getString(R.string.search_result_hint_no));
    	}else{
    		dialog.setHint(result_hint);
    	}
        dialog.show();
    }
    public static void makeText(Context context,List<String> ips,OnOk onOk){
    	String result_hint=context.getResources().getString(R.string.search_result_hint);
    	makeText(context,result_hint, ips, onOk);
    }

    public class MyAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            // A null list counts as zero rows, so the dialog can be shown before any list is set.
            return ips==null?0:ips.size();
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
                // Recycled rows are reused as they are. The text and click listener below are
                // reset on every bind, so a reused row never reports an old entry.
                convertView= LayoutInflater.from(context).inflate(R.layout.search_list_item,null);
            }
            TextView name= (TextView) convertView.findViewById(R.id.name);
            name.setText(ips.get(position));
            name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	if (onOk!=null) {
                        	// Reads the text from the tapped view at click time, which equals
                        	// ips.get(position) from the latest bind.
                        	onOk.onOk(((TextView)v).getText().toString());
        			}
                	dismiss();
                }
            });
            return convertView;
        }
    }
    
    public interface OnOk{
    	void onOk(String wifiName);
    }

}
