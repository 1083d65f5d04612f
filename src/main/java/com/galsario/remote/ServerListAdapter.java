/*
 * Binds a list of ServerBean to list rows. Each row's icon, status text and address visibility are
 * chosen from the bean's online flag, work type and save type. A full-width divider goes before
 * the first row with a negative id that follows a row with id >= 0. This is tracked across getView
 * calls through lastId and dividerPosition, and both notify methods reset them so the divider is
 * found again. Tapping a row's button area calls MainActivity.editServer, so the context must be a
 * MainActivity.
 */
package com.galsario.remote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galsario.remote.bean.ServerBean;

import java.util.List;

public class ServerListAdapter extends ArrayAdapter<ServerBean> {
	private static final String TAG = "IRISView";

	private Filter filter;
	private LayoutInflater mInflater;
	/**
	 * -2 means no row has been bound since the last reset. Any negative value fails the lastId >=
	 * 0 check.
	 */
	private long lastId = -2;
	/**
	 * Position of the divider row; 0 means none found yet, which works because row 0 never shows
	 * the divider.
	 */
	private int dividerPosition = 0;
	
	public ServerListAdapter(Context context, int textViewResourceId, List<ServerBean> objects) {
		super(context, textViewResourceId, objects);
		lastId = -2;
		dividerPosition = 0;
		// The context must be an Activity, or this cast throws.
		mInflater = ((Activity)getContext()).getLayoutInflater();
		filter = new ServerFilter();
	}
	
	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ServerFilter();
		}
		return filter;
	}

    static class ViewHolder {
        ImageView image;
        TextView name;
        TextView text;
        TextView addr;
        RelativeLayout btnLayout;
        ImageView btn;
        ImageView line;
        ImageView smallLine;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A failing getItem is logged, and the row comes back null instead of throwing.
        ServerBean serverBean = null;
        try{
        	serverBean = this.getItem(position);
        }
        catch (Exception e) {
        	Log.e(TAG, "ServerListAdapter getItem:" + e.toString());
        }
        if (serverBean == null)
            return null;
        final ServerBean item = serverBean;

        ViewHolder holder;
        // When convertView is not null, we can reuse it directly, there is no need to re-inflate it.
        if (convertView == null) {
            // Inflate a new view from xml
        	convertView = mInflater.inflate(R.layout.list_items, null);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(R.id.item_image);
            holder.name = (TextView)convertView.findViewById(R.id.item_title);
            holder.text = (TextView)convertView.findViewById(R.id.item_text);
            holder.addr = (TextView)convertView.findViewById(R.id.item_addr);
            holder.btnLayout = (RelativeLayout)convertView.findViewById(R.id.item_btn_layout);
            holder.btn = (ImageView)convertView.findViewById(R.id.item_btn);
            holder.line = (ImageView)convertView.findViewById(R.id.item_line);
            holder.smallLine = (ImageView)convertView.findViewById(R.id.item_small_line);
            convertView.setTag(holder);
        }
        else {
            // if convertView is not null, we use it to reduce findViewById() calls.
            holder = (ViewHolder) convertView.getTag();
        }

        String name = serverBean.getMacName();
        String addr = serverBean.getMacAddr();
        // Relies on rows being bound in order. With ids [5, 3, -1, -2], binding positions 0 and 1
        // sets lastId to 5 and then 3. At position 2 the row has id -1 and lastId is 3, so
        // dividerPosition becomes 2. It stays 2 until a notify resets it.
        if (dividerPosition == 0 && lastId >= 0 && serverBean.getId() < 0) {
        	dividerPosition = position;
        }

        holder.name.setText(name);
        holder.name.setTextColor(Color.BLACK);
        holder.addr.setText(addr);
        // Row 0 shows neither line; the divider row shows the thick line and every other row shows
        // the small line.
        holder.line.setVisibility(!(position == 0) && (dividerPosition == position) ? View.VISIBLE : View.GONE);
        holder.smallLine.setVisibility(!(position == 0) && !(dividerPosition == position)? View.VISIBLE : View.GONE);
        if (serverBean.getMacOnline()) {
        	// Work type 0 with save type 0 shows only the stored address; save types 1 and 2
        	// replace it with the current IP and add the discover label.
        	if(serverBean.getMacWorkType() == 0) {
        		holder.image.setImageResource(R.drawable.pc_default);
        		switch(serverBean.getMacSaveType()) {
        			case 0:
        				holder.text.setVisibility(View.GONE);
                		holder.addr.setVisibility(View.VISIBLE);
        				break;
        			case 1:
        				holder.addr.setText(serverBean.getMacIP());
                		holder.text.setText(R.string.discover);
                		holder.text.setVisibility(View.VISIBLE);
                		holder.addr.setVisibility(View.VISIBLE);
        				break;
        			case 2:
        				holder.addr.setText(serverBean.getMacIP());
                		holder.text.setText(R.string.discover);
                		holder.text.setVisibility(View.VISIBLE);
                		holder.addr.setVisibility(View.VISIBLE);
        				break;
        		}
        	}
    		else if(serverBean.getMacWorkType() == 1) {
        		holder.image.setImageResource(R.drawable.pc_default);
        		switch(serverBean.getMacSaveType()) {
        			case 0:
        				break;
        			default:
        				holder.addr.setText(serverBean.getMacIP());
        				break;
        		}
        		holder.text.setText(R.string.discover);
        		holder.text.setVisibility(View.VISIBLE);
        		holder.addr.setVisibility(View.VISIBLE);
	        }
        	else if(serverBean.getMacWorkType() == 2) {
        		// WAN rows hide the address but keep its space (INVISIBLE). Names that start with
        		// "dvmtest", in any case, show the Jid, plus the UPnP address when one is set.
        		holder.image.setImageResource(R.drawable.pc_wan);
        		holder.addr.setVisibility(View.INVISIBLE);
        		if (serverBean.getMacName().toLowerCase().startsWith("dvmtest")) {
        			if (TextUtils.isEmpty(serverBean.getMacUpnpIp())) {
        				holder.text.setText(serverBean.getMacJid());
        			}
        			else {
        				holder.text.setText(serverBean.getMacJid() + " UPnP:" + serverBean.getMacUpnpIp());
        			}
        		}
        		else {
        			holder.text.setText(R.string.discover_jingle);
        		}
        		holder.text.setVisibility(View.VISIBLE);
        	}
        }
        else/* offline */ {
        	// Offline rows get a grey name and the unreachable message. Save type 2 uses the
        	// disabled WAN icon and hides the address; every other save type shows it.
        	holder.name.setTextColor(getContext().getResources().getColor(R.color.darker_gray));
        	holder.text.setText(R.string.could_not_reach);
    		holder.text.setVisibility(View.VISIBLE);
    		switch(serverBean.getMacSaveType()) {
    			case 2:
    				holder.image.setImageResource(R.drawable.pc_wan_disable);
    				holder.addr.setVisibility(View.INVISIBLE);
    				break;
    			default:
    				holder.image.setImageResource(R.drawable.pc_disable);
    				holder.addr.setVisibility(View.VISIBLE);
    				break;
    		}
        }

      	// Clicking the button area opens the server editor
        holder.btnLayout.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
            	((MainActivity)getContext()).editServer(item);
            }
        });
       	holder.btn.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
            	((MainActivity)getContext()).editServer(item);
            }
        });
       	
       	// Recorded after binding so the next position's divider check compares against this row.
       	lastId = serverBean.getId();
        return convertView;
    }
    
    @Override
	public void notifyDataSetChanged() {
    	// Cleared so the next binding pass finds the divider again from scratch.
    	lastId = -2;
    	dividerPosition = 0;
    	super.notifyDataSetChanged();
	}

    
    @Override
	public void notifyDataSetInvalidated() {
    	lastId = -2;
    	dividerPosition = 0;
		super.notifyDataSetInvalidated();
	}
    
    private class ServerFilter extends Filter {
		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			return null;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
		}
    }
}
