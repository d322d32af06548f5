/*
 * Shows a list of strings, one per row, using the popup select-list layout, and reuses rows
 * through a view holder. setData swaps in a new list and refreshes the view.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;

import java.util.ArrayList;
import java.util.List;

public class SelectListListAdapter extends BaseAdapter {

    private Context context;
    private List<String> storyInformations;
    private LayoutInflater layoutInflater;

    /**
     * A null list becomes an empty ArrayList, so the adapter shows no rows instead of failing.
     */
    public SelectListListAdapter(Context context, List<String> storyInformations) {
        if (storyInformations == null){
            storyInformations = new ArrayList<String>();
        }
        this.context = context;
        this.storyInformations = storyInformations;
        this.layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return storyInformations.size();
    }

    @Override
    public Object getItem(int position) {
        return storyInformations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The item is fetched before any inflation, so an out-of-range position throws before a
        // view is created.
        String storyInformation = storyInformations.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.popwindow_list_selectlist, null);
            viewHolder.selectListName = (TextView) convertView.findViewById(R.id.popwindow_list_selectlist_listname);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.selectListName.setText(storyInformation);
        return convertView;
    }

    /**
     * No null check is made here, unlike the constructor, so passing null makes getCount throw on
     * the next layout.
     */
    public void setData(List<String> storyInformations) {
        this.storyInformations = storyInformations;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView selectListName;
    }
}
