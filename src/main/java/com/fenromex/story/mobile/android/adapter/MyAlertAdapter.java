/*
 * Lists names, each with a checkbox, from two parallel arrays of names and selection flags matched
 * by position. getView draws the checked or unchecked box from the flag. setItemSelect flips one
 * flag and redraws. The getters return the same arrays the adapter holds, so a caller reads the
 * selections straight from them.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;

public class MyAlertAdapter extends BaseAdapter {

	private String[] storyNames;
	private boolean[] isSelects;
	private Context mContext;

	public String[] getStoryNames() {
		return storyNames;
	}

	public boolean[] getIsSelects() {
		return isSelects;
	}

	public MyAlertAdapter(Context contexts, String[] storyName,boolean[] isSelect) {
		this.mContext = contexts;
		this.storyNames = storyName;
		this.isSelects = isSelect;

	}

	@Override
	public int getCount() {

		return storyNames.length;
	}

	@Override
	public String getItem(int position) {

		return storyNames[position];
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHodler;

		if (convertView == null) {
			viewHodler = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.dailog_adapter, null);
			viewHodler.mTextView = (TextView) convertView
					.findViewById(R.id.dialog_adapter_text);
			viewHodler.mImageView = (ImageView) convertView
					.findViewById(R.id.dialog_adapter_image);

			convertView.setTag(viewHodler);
		} else {
			viewHodler = (ViewHolder) convertView.getTag();
		}

		// The flag array must be non-null here and at least as long as the names array, since each
		// position indexes both.
		if (isSelects[position]) {
			viewHodler.mImageView
					.setBackgroundResource(R.drawable.checkbox_select_true);
		} else {
			viewHodler.mImageView
					.setBackgroundResource(R.drawable.checkbox_select_false);
		}
		viewHodler.mTextView.setText(storyNames[position]);

		return convertView;
	}

	public void setItemSelect(int position) {

		// A missing flag array is created with every name unchecked before the toggle.
		if (isSelects == null) {
			isSelects = new boolean[storyNames.length];
		}

		// A second call on the same position undoes the first.
		if (isSelects[position]) {
			isSelects[position] = false;
		} else {
			isSelects[position] = true;
		}

		notifyDataSetChanged();
	}

	class ViewHolder {
		TextView mTextView;
		ImageView mImageView;
	}

}
