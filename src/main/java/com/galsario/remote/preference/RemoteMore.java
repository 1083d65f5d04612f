/*
 * Lists three rows, for the EULA, the acknowledgements and the about page, and opens MoreDetail
 * with the matching key when a row is tapped. Each row is a map, and its ItemTitle is shown in a
 * single-line layout. The click handler works by list position, so the order in which rows are
 * added and the switch in onListItemClick must stay in step.
 */
package com.galsario.remote.preference;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.galsario.remote.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteMore extends ListActivity {
    public static final String TAG = "IRISView";

    private final boolean bShowSummary = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.menu_more);

        Resources res = getResources();

        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        Map<String, String> item;

        item = new HashMap<String, String>();
        item.put("ItemTitle", res.getString(R.string.eula));
        item.put("ItemText", res.getString(R.string.eula));
        list.add(item);

        item = new HashMap<String, String>();
        item.put("ItemTitle", res.getString(R.string.acknowledge));
        item.put("ItemText", res.getString(R.string.acknowledge));
        list.add(item);

        item = new HashMap<String, String>();
        item.put("ItemTitle", res.getString(R.string.about));
        item.put("ItemText", res.getString(R.string.about));
        list.add(item);


        SimpleAdapter listItemAdapter = new SimpleAdapter(this, 
                list, 
                android.R.layout.simple_list_item_1,
                new String[] { "ItemTitle", },
                new int[] { android.R.id.text1, }
                );
        
        setListAdapter(listItemAdapter);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        String data = "";

        // Positions 0 to 2 follow the order in which the rows were added; any other position sends
        // an empty key, for which MoreDetail shows no page.
        switch (position) {
        case 0:
            data = "eula";
            break;
        case 1:
            data = "acknowledge";
            break;
        case 2:
            data = "about";
            break;
        default:
            data = "";
            break;
        }

        Intent intent = new Intent(RemoteMore.this, MoreDetail.class);
        Bundle bundle = new Bundle();
        // The intent carries no data URI, so MoreDetail falls back to reading this "data" extra.
        bundle.putInt("position", position);
        bundle.putString("data", data);
        intent.putExtras(bundle);
        
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
