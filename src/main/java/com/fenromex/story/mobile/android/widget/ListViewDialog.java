/*
 * Shows a titled dialog that lists three fixed feedback categories and returns the chosen label
 * through GetItem when the confirm button is pressed. The constructor builds the content view and
 * its buttons first, then fills the list with an adapter that tracks the highlighted row. Tapping
 * a row stores its position in the adapter and redraws the list. Confirming reads that position,
 * defaulting to the first row, passes its label on and dismisses. Each time the window gains
 * focus, its height is capped relative to the screen.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

public class ListViewDialog extends Dialog{
	private final Context mContext;
	private ListView mListView;
	private TextView sureBtn,cancelBtn;
	private ArrayList<String> mArrayList;
	private MyArrayAdapter stringArrayAdapter;
	private int select = -1;
	private String selectStr;
	/**
	 * initView must run first, because initListView sets the adapter on the ListView found there;
	 * the confirm handler touches the adapter only at click time, after both have run.
	 */
	public ListViewDialog(Context context, GetItem getItem) {
		super(context);
		this.mContext = context;
		setTitle("请选择反馈类型");
		initView(getItem);
		initListView();
	}
	private void initView(final GetItem getItem){
		View bottomContentView = View.inflate(mContext, R.layout.dialog_content_listview, null);
		mListView = (ListView) bottomContentView.findViewById(R.id.lv);
		sureBtn = (TextView) bottomContentView.findViewById(R.id.sure);
		cancelBtn = (TextView) bottomContentView.findViewById(R.id.cancel);
 
		sureBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getSelect turns "no choice yet" into row 0, so confirming without a tap delivers
				// the first label.
				String dataStr = stringArrayAdapter.getItem(stringArrayAdapter.getSelect());
				LogUtil.e(dataStr);
				getItem.getItemContent(dataStr);
				dismiss();
			}
		});
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				
			}
		});
 
		setContentView(bottomContentView);
	}

	 
 
	 
	private void initListView(){
		mArrayList = new ArrayList<String>();
		mArrayList.add("软件问题");
		mArrayList.add("改进建议");
		mArrayList.add("其他类型");
 
		stringArrayAdapter = new MyArrayAdapter(mArrayList);
		mListView.setAdapter(stringArrayAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
 
			@Override
			public void onItemClick(AdapterView<?> adapterView, View itemView, int position,
				long id) {
				// The adapter's own select drives both the highlight and the confirmed item.
				select = position;
				stringArrayAdapter.setSelect(position);
			}
		});
	}
	
 
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// The decor view's height is only known once the window is laid out; this runs again each
		// time focus is regained.
		if (hasFocus) {
			setHeight();
		}
	}
 
	// Caps the dialog height at 60% of the screen height
	private void setHeight() {
		Window dialogWindow = getWindow();
		DisplayMetrics d = mContext.getResources().getDisplayMetrics();
		WindowManager.LayoutParams p = dialogWindow.getAttributes();
		int contentViewHeight = dialogWindow.getDecorView().getHeight();
 
		// E.g. heightPixels 2000 gives a cap of 1200: content 1500 tall is set to 1200, content
		// 900 tall keeps its height.
		if (contentViewHeight >= (int) (d.heightPixels * 0.6)) {
			p.height = (int) (d.heightPixels * 0.6);
		}
 
		dialogWindow.setAttributes(p);
	}
 
	private class MyArrayAdapter extends BaseAdapter {
 
		private ArrayList<String> datas;
		/**
		 * -1 means no row has been tapped; getView then highlights row 0.
		 */
		private int select = -1;
 
		MyArrayAdapter(ArrayList<String> a) {
			datas = a;
		}
 
		@Override
		public int getCount() {
			return datas.size();
		}
 
		@Override
		public String getItem(int position) {
			return datas.get(position);
		}
 
		@Override
		public long getItemId(int position) {
			return position;
		}
 
		public void setSelect(int select) {
			this.select = select;
			// Redraws the visible rows so the highlight moves to the new position.
			this.notifyDataSetChanged();
		}
 
		public int getSelect() {
			// Stores 0 when nothing was chosen, so later reads and getView agree that row 0 is
			// selected.
			if (select == -1) {
				select = 0;
			}
			return select;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder mHolder;
			// Rows are recycled: a view is inflated and its holder cached in the tag only when
			// convertView is null.
			if (convertView == null) {
				mHolder = new ViewHolder();
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_listview_dialog, null);
				mHolder.mLinearLayout = (RelativeLayout) convertView.findViewById(R.id.gb_ll);
				mHolder.mTextView = (TextView) convertView.findViewById(R.id.view);
				mHolder.strTV = (TextView) convertView.findViewById(R.id.str);
				convertView.setTag(mHolder);
			} else {
				mHolder = (ViewHolder) convertView.getTag();
			}
			mHolder.strTV.setText(datas.get(position));
			// With no choice yet, row 0 gets the highlight colour and its marker view. Once a
			// choice exists, the chosen row gets them and every other row gets the plain
			// background with the marker removed.
			if (select == -1) {
				if (position == 0) {
					mHolder.mLinearLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
					mHolder.mTextView.setVisibility(View.VISIBLE);
				}
			} else if (select == position) {
				mHolder.mLinearLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
				mHolder.mTextView.setVisibility(View.VISIBLE);
			} else {
				mHolder.mLinearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
				mHolder.mTextView.setVisibility(View.GONE);
			}
			return convertView;
		}
		class ViewHolder {
			RelativeLayout mLinearLayout;
			TextView strTV;
			TextView mTextView;
		}
 
	}
	
	public interface GetItem{
		/**
		 * Receives the label of the row that was confirmed.
		 */
		public void getItemContent(String str);
	}
	
}
