/*
 * Fills a ListView with numbered text lines and their minute and second values, taken from
 * TextReadEntity items. An empty list still yields a single row, which hides the entry fields and
 * shows a placeholder string. setSelect records one index whose row gets a highlight colour. The
 * adapter does not refresh itself after setSelect, so callers must request a redraw.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.TextReadEntity;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class TextReadAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<TextReadEntity> mArrayList;
    /**
     * -1 means no row is highlighted.
     */
    private int select = -1;

    public TextReadAdapter(Context context, ArrayList arrayList) {
        this.mArrayList = arrayList;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        // Reports one row when the list is empty so the placeholder row can be drawn.
        return mArrayList.size() == 0 ? 1 : mArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same id, 0.
        return 0;
    }

    /**
     * Only stores the index; rows pick it up on their next getView call.
     */
    public void setSelect(int select) {
        this.select = select;
        LogUtil.e("select:" + select);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // New views get their children looked up once and stored in the tag; recycled views reuse
        // that holder.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_text_read, null);
            viewHolder.noTextView = (TextView) convertView.findViewById(R.id.no);
            viewHolder.minuteTextView = (TextView) convertView.findViewById(R.id.minute);
            viewHolder.secondTextView = (TextView) convertView.findViewById(R.id.second);
            viewHolder.mTextView = (TextView) convertView.findViewById(R.id.text);
            viewHolder.textAll = (TextView) convertView.findViewById(R.id.text_all);
            viewHolder.mLinearLayout = (LinearLayout) convertView.findViewById(R.id.text_adapter_bg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        //判断list长度，如果没有文字，显示提示文字
        if (mArrayList.size() != 0) {
            viewHolder.textAll.setVisibility(View.GONE);
            viewHolder.noTextView.setVisibility(View.VISIBLE);
            viewHolder.minuteTextView.setVisibility(View.VISIBLE);
            viewHolder.secondTextView.setVisibility(View.VISIBLE);
            viewHolder.mTextView.setVisibility(View.VISIBLE);
            TextReadEntity entity = mArrayList.get(position);
            // Shows a one-based number, so position 0 is labelled "1".
            viewHolder.noTextView.setText("" + (position + 1));
            viewHolder.minuteTextView.setText(entity.getMinute());
            viewHolder.secondTextView.setText(entity.getSecend());
            viewHolder.mTextView.setText(entity.getContent());
        } else {
            viewHolder.textAll.setVisibility(View.VISIBLE);
            viewHolder.noTextView.setVisibility(View.GONE);
            viewHolder.minuteTextView.setVisibility(View.GONE);
            viewHolder.secondTextView.setVisibility(View.GONE);
            viewHolder.mTextView.setVisibility(View.GONE);
            viewHolder.textAll.setText(R.string.text_read_adapter_text_all);
        }

        // Any value outside 0..size-1, including -1 or any index when the list is empty, leaves
        // every row white.
        if (select > -1 && select < mArrayList.size()) {

            if (select == position) {
                viewHolder.mLinearLayout.setBackgroundResource(R.color.listview_item_select);
            } else
                viewHolder.mLinearLayout.setBackgroundResource(R.color.white);

        } else {

            viewHolder.mLinearLayout.setBackgroundResource(R.color.white);

        }

        return convertView;
    }


    static class ViewHolder {
        private TextView noTextView;
        private TextView minuteTextView;
        private TextView secondTextView;
        private TextView mTextView;
        private TextView textAll;
        private LinearLayout mLinearLayout;
    }
}
