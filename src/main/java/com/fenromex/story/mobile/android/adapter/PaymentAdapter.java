/*
 * Shows payment methods one per row. Each row gets an icon chosen from the method's code, a
 * selected or plain checkbox from the isSelect flag at the same position, and the method name. A
 * method that cannot be used overrides the selection look: the row turns grey, the box is
 * unchecked, its description shows and its name is struck through. Each visual is set in both
 * branches because rows are recycled and would otherwise keep another method's state.
 */
package com.fenromex.story.mobile.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.entity.PaymentMethod;
import com.fenromex.story.mobile.android.util.LogUtil;

import java.util.ArrayList;

/**
 * 支付方式
 */
public class PaymentAdapter extends BaseAdapter {

	private Context mContext;
	private ArrayList<PaymentMethod> arrayList;
	/**
	 * Parallel to arrayList; every position needs a flag, since getView reads isSelect[i] for each
	 * row.
	 */
	private boolean[] isSelect;

	public PaymentAdapter(Context context, ArrayList<PaymentMethod> arrayList,
			boolean[] isSelect) {
		this.mContext = context;
		this.arrayList = arrayList;
		this.isSelect = isSelect;

	}

	@Override
	public int getCount() {
		return arrayList.size();
	}

	@Override
	public Object getItem(int i) {
		return arrayList.get(i);
	}

	@Override
	public long getItemId(int i) {

		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		ViewHoder viewHoder;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_payment, null);
			viewHoder = new ViewHoder();
			viewHoder.mImageView = (ImageView) view.findViewById(R.id.can_user);
			viewHoder.mImageViewP = (ImageView) view.findViewById(R.id.iv);
			viewHoder.mTextView = (TextView) view.findViewById(R.id.method_name);
			viewHoder.mRelativeLayout = (RelativeLayout) view.findViewById(R.id.bg_item);
			viewHoder.description = (TextView) view.findViewById(R.id.description);
			view.setTag(viewHoder);
		} else {

			viewHoder = (ViewHoder) view.getTag();
		}
		
		// The method code must be non-null, as it is compared with equals; an unknown code falls
		// back to the generic payment picture.
		String temp = arrayList.get(i).getMethod();
		LogUtil.e(temp);
		
		if(temp.equals("services_alipay")){
			LogUtil.e("支付宝");
			viewHoder.mImageViewP.setImageResource(R.drawable.pay_a);
		}else if(temp.equals("services_wx_pay")){
			LogUtil.e("微信");
			viewHoder.mImageViewP.setImageResource(R.drawable.pay_w);
		}else if(temp.equals("userpoints_payment")){
			viewHoder.mImageViewP.setImageResource(R.drawable.pay_j);
		}else if (temp.equals("services_deppay")) {
			viewHoder.mImageViewP.setImageResource(R.drawable.pay_d);
		}else {
			viewHoder.mImageViewP.setImageResource(R.drawable.payment_pic);
		}
		LogUtil.e(arrayList.get(i).getMethod());
		if (isSelect[i]) {
			viewHoder.mImageView.setBackgroundResource(R.drawable.checkbox_checked_pay);
			viewHoder.mRelativeLayout.setBackgroundColor(Color.parseColor("#DBF3FB"));
		} else {
			viewHoder.mRelativeLayout.setBackgroundColor(Color.parseColor("#ffffff"));
			viewHoder.mImageView.setBackgroundResource(R.drawable.checkbox_normal_pay);
		}

		// This runs after the selection check, so an unusable method looks unselected even when
		// its flag is true.
		if(!arrayList.get(i).isCanUse()){
			
			viewHoder.mRelativeLayout.setBackgroundColor(Color.parseColor("#e2e2e2"));
			viewHoder.mImageView.setBackgroundResource(R.drawable.checkbox_normal_pay);
			viewHoder.description.setVisibility(View.VISIBLE);
			
			// Adds strike-through to the paint's existing flags.
			viewHoder.mTextView.setPaintFlags(viewHoder.mTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); 
			viewHoder.description.setText(" "+arrayList.get(i).getDescription());
			
		}else{
			viewHoder.description.setVisibility(View.GONE);
			// Clearing the flag is needed because a reused row may have been struck through for an
			// unusable method.
			viewHoder.mTextView.setPaintFlags(viewHoder.mTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
		}

		viewHoder.mTextView.setText(arrayList.get(i).getName());
		return view;
	}

	class ViewHoder {
		TextView mTextView;
		TextView description;
		ImageView mImageView;
		ImageView mImageViewP;
		RelativeLayout mRelativeLayout;
	}
}
