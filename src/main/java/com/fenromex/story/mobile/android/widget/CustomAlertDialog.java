/*
 * Builds a dialog from the dialog_toast_select layout. Builder's chained setters collect the
 * settings, and create() assembles the dialog from them. create() sets the title, then picks a
 * content mode in priority order: the message text when it is non-empty, else an input box when a
 * GetEditText was given, else a list when a DialogListView was given. It then wires a three-button
 * row when a neutral listener is set, or a two-button row otherwise. Button clicks pass the
 * entered text to GetEditText and the list state to DialogListView, run the caller's listener and
 * dismiss the dialog. Key presses go to a DialogOnKeyDownListener when one is attached.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.adapter.MyAlertAdapter;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.StringFilter;

/**
 * Dialog that can send its key presses to a caller's listener; Builder passes that listener in at
 * the end of create().
 */
public class CustomAlertDialog extends Dialog{
	/**
	 * Null until set; while it is null, onKeyDown uses Dialog's default handling.
	 */
	private DialogOnKeyDownListener dialogOnKeyDownListener;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		LogUtil.e("键盘监听");
		// With a listener set, every key-down goes to it and true is returned, so Dialog's own
		// handling, including closing on Back, is skipped whatever the listener does.
		if (dialogOnKeyDownListener != null) {
			dialogOnKeyDownListener.onKeyDownListener(keyCode, event);
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	public void setDialogOnKeyDownListener(DialogOnKeyDownListener dialogOnKeyDownListener) {
		this.dialogOnKeyDownListener = dialogOnKeyDownListener;
	}
	public interface DialogOnKeyDownListener{
		/**
		 * The dialog ignores what happens here and reports the key as handled anyway.
		 */
		public void onKeyDownListener(int keyCode, KeyEvent event);
	}
	/**
	 * theme is a style resource id; both Builder methods pass R.style.CustomAlertDialog.
	 */
	public CustomAlertDialog(Context context, int theme) {
        super(context, theme);
    }
	/**
	 * The click listeners made in create() read these builder fields when clicked, not when built,
	 * so setter calls made after create() change what an existing dialog's buttons do.
	 */
	public static class Builder{
        private Context mContext;
        private String mTitle;
        private String mMessage;
        private String mPositiveButtonText;
        private String mNegativeButtonText;
        private String mNeutralButtonText;
        private DialogInterface.OnClickListener mPositiveButtonClickListener;
        private DialogInterface.OnClickListener mNegativeButtonClickListener;
        private DialogInterface.OnClickListener mNeutralButtonClickListener;
        private DialogOnKeyDownListener dialogOnKeyDownListener;
        /**
         * editText is assigned only by create() in edit-box mode. The click handlers read it
         * whenever getEditText and editText are both non-null.
         */
        private GetEditText getEditText = null;
        private EditText editText = null;
        /**
         * -1 means no input type was given; create() gives 224 and 34918 special handling, and
         * 34918 turns on filtering through StringFilter.stringFilter2.
         */
        private int inputType = -1;
        /**
         * create() only checks whether this differs from 1, so any other value, e.g. 3 or 10,
         * gives the same multi-line box and is never applied as a line limit.
         */
        private int maxline = 1;
        /**
         * Initial text of the input box; null leaves the layout's own text.
         */
        private String editextText;
        /**
         * 获取对话框中编辑框的内容
         *
         */
        public interface GetEditText{
        	/**
        	 * Receives the box's text, filtered when inputType is 34918. The positive button calls
        	 * it in the two-button row, and the neutral button in the three-button row.
        	 */
        	public void gettext(String str);
        }
        public interface DialogListView{
        	/**
        	 * Receives the adapter's story names and selection flags when the positive button of
        	 * the two-button row is clicked.
        	 */
        	public void setListview(String[] Storynames , boolean[] isSelects);
        }
        
        private DialogListView mDialogListView = null;
        private ListView mListview = null;
        /**
         * Supplies the rows and keeps the selection that item clicks update and the positive
         * button reads back.
         */
        private MyAlertAdapter myAdapter = null;
        
        public Builder(Context context) {
            mContext = context;
        }
        public Builder setTitle(int titleId) {
            mTitle = (String) mContext.getText(titleId);
            return this;
        }
        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }
        public Builder setMessage(int messageId) {
            mMessage = (String) mContext.getText(messageId);
            return this;
        }
        public Builder setMessage(String message) {
            mMessage = message;
            return this;
        }
        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {
            mPositiveButtonText = (String) mContext.getText(textId);
            mPositiveButtonClickListener = listener;
            return this;
        }
        public Builder setPositiveButton(String text, final DialogInterface.OnClickListener listener) {
            mPositiveButtonText = text;
            mPositiveButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
            mNegativeButtonText = (String) mContext.getText(textId);
            mNegativeButtonClickListener = listener;
            return this;
        }
        public Builder setNegativeButton(String text, final DialogInterface.OnClickListener listener) {
            mNegativeButtonText = text;
            mNegativeButtonClickListener = listener;
            return this;
        }
        public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener) {
            mNeutralButtonText = (String) mContext.getText(textId);
            mNeutralButtonClickListener = listener;
            return this;
        }
        public Builder setNeutralButton(String text, final DialogInterface.OnClickListener listener) {
            mNeutralButtonText = text;
            mNeutralButtonClickListener = listener;
            return this;
        }
        
        public Builder setDialogOnKeyDownListener(DialogOnKeyDownListener dialogOnKeyDownListener) {
        	this.dialogOnKeyDownListener = dialogOnKeyDownListener;
			return this;
		}
        /**
         * The setView overloads only store settings. create() shows the input box only when no
         * non-empty message is set, because it tests the message first.
         */
        public Builder setView(GetEditText getEditText, DialogOnKeyDownListener dialogOnKeyDownListener) {
        	this.dialogOnKeyDownListener = dialogOnKeyDownListener;
        	this.getEditText = getEditText;
			return this;
		}
        public Builder setView(GetEditText getEditText, DialogOnKeyDownListener dialogOnKeyDownListener, int inputType) {
        	this.dialogOnKeyDownListener = dialogOnKeyDownListener;
        	this.getEditText = getEditText;
        	this.inputType = inputType;
			return this;
		}
        /**
         * @param getEditText 接口处理数据
         * @param dialogOnKeyDownListener 接口处理按键事件
         * @param inputType 输入类型
         * @param maxline 输入限制
         * @param text editText的内容
         */
        public Builder setView(GetEditText getEditText, DialogOnKeyDownListener dialogOnKeyDownListener, int inputType , int maxline , String text) {
        	this.dialogOnKeyDownListener = dialogOnKeyDownListener;
        	this.getEditText = getEditText;
        	this.inputType = inputType;
        	this.maxline = maxline;
        	this.editextText = text;
			return this;
		}
        
        /**
         * Has an effect only when there is neither a non-empty message nor a GetEditText, since
         * create() checks both of those first.
         */
        public Builder setListView(DialogListView mDialogListView , MyAlertAdapter myAdapter){
        	this.mDialogListView = mDialogListView;
        	this.myAdapter = myAdapter;
        	return this;
        }
        
		/**
		 * Each call inflates a new layout and a new dialog, and overwrites editText and mListview
		 * with the newest dialog's views.
		 */
		public CustomAlertDialog create() {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.dialog_toast_select, null);
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, R.style.CustomAlertDialog);
            // Full width, height wrapped to the content.
            customAlertDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView TitleTv = (TextView) layout.findViewById(R.id.dialog_tv_title);
            TitleTv.setText(mTitle);
            // Divider between the two bottom buttons of the two-button row; it is hidden when
            // either button is hidden.
            final View divide = layout.findViewById(R.id.vertical_line);
            //设置信息
            if(!TextUtils.isEmpty(mMessage)){
            	// A non-empty message wins, so neither the input box nor the list is set up.
            	TextView content = (TextView) layout.findViewById(R.id.dialog_tv_content);
            	content.setText(mMessage);
            }else if(getEditText != null){
            	// Input-box mode: the message view is set to GONE and the EditText is made
            	// visible.
            	TextView content = (TextView) layout.findViewById(R.id.dialog_tv_content);
            	content.setVisibility(View.GONE);
            	editText = (EditText)layout.findViewById(R.id.dialog_edit_text);
            	editText.setVisibility(View.VISIBLE);
            	if(editextText != null){
            		
            		editText.setText(editextText);
            	}
            	// Any value other than the default 1 turns the box into a multi-line field.
            	if(maxline != 1){
            		// New RelativeLayout params carry no positioning rules, so any rules the
            		// layout gave the EditText are dropped once these are applied.
            		RelativeLayout.LayoutParams lbParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            		editText.setGravity(Gravity.TOP);//内容靠上
            		editText.setMinimumHeight(240);//设置EditText最小的高
            		editText.setLayoutParams(lbParams);
            		editText.setSingleLine(false);
            		editText.setHorizontallyScrolling(false);//设置文本的内容是否自动换行
            	}
            	LogUtil.e("inputType:" + inputType);
            	// -1 keeps the layout's type. 224 is not applied as is but replaced by a password
            	// transformation plus type 0X00000001 | 0X00000080. Any other value is applied directly.
            	if(inputType != -1 && inputType != 224){
            		LogUtil.e("inputtype:"+inputType);
            		editText.setInputType(inputType);
            	}else if(inputType == 224){
            		editText.setTransformationMethod(PasswordTransformationMethod.getInstance());//密码隐藏切换
            		editText.setInputType(0X00000001 | 0X00000080);
            	}
            	//设置按键监听
            	editText.setOnKeyListener(new View.OnKeyListener() {
					
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						LogUtil.e("edittext");
						
						// Returning false leaves the key unconsumed, so the EditText still handles
						// it; this listener only logs.
						return false;
					}
				});
            	//设置内容监听
            	if(inputType == 34918){
            		// Each change is run through stringFilter2. If the result differs, the text is
            		// replaced and the cursor moved to its end.
            		editText.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before,
								int count) {
							LogUtil.e("onTextChanged:"+s);
							String editable = s.toString();
							LogUtil.e("editable:"+editable);
							StringFilter mFilter = new StringFilter();
							String str = mFilter.stringFilter2(editable.toString());
							LogUtil.e("str:"+str);
							if(!editable.equals(str)){
								// Calling setText from inside onTextChanged runs this watcher
								// again, this time with the filtered text.
								editText.setText(str);
								// The cursor is moved to the end of the replaced text, e.g. to
								// index 4 when the filtered text has four characters.
								editText.setSelection(str.length());
					        }
						}
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count,
								int after) {
							
						}
						
						@Override
						public void afterTextChanged(Editable s) {
							
						}
					});
            	}
            }else if(mDialogListView != null){
            	// List mode: the message view is hidden and the list is shown, backed by the
            	// caller's adapter.
            	TextView content = (TextView) layout.findViewById(R.id.dialog_tv_content);
            	content.setVisibility(View.GONE);
            	mListview = (ListView) layout.findViewById(R.id.dialog_listview);
            	mListview.setVisibility(View.VISIBLE);
            	mListview.setAdapter(myAdapter);
            	mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Each tap goes to the adapter, which keeps the selection that the
						// positive button reads later.
						myAdapter.setItemSelect(position);
					}
				});
            }
            //设置按钮  
            if(mNeutralButtonClickListener != null){
            	// Three-button mode depends on the neutral listener alone: a neutral text without
            	// a listener still gets the two-button row, where no neutral button is wired.
            	RelativeLayout rl = (RelativeLayout)layout.findViewById(R.id.last_bottom);
            	rl.setVisibility(View.GONE);
            	LinearLayout ll = (LinearLayout)layout.findViewById(R.id.last_bottom_3btn);
            	ll.setVisibility(View.VISIBLE);
            	Button y = (Button)layout.findViewById(R.id.y_3);
            	// In this row, a button with empty text keeps the layout's text and stays visible;
            	// only the two-button row hides empty buttons.
            	if(!TextUtils.isEmpty(mPositiveButtonText)){
            		y.setText(mPositiveButtonText);
            		if(mPositiveButtonClickListener != null){
            			y.setOnClickListener(new View.OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					// In this row the positive click does not deliver the input text;
            					// only the neutral button does.
            					mPositiveButtonClickListener.onClick(customAlertDialog, DialogInterface.BUTTON_POSITIVE);
            					customAlertDialog.dismiss();
            				}
            			});
            		}
            	}
            	Button x = (Button)layout.findViewById(R.id.x_3);
            	if (!TextUtils.isEmpty(mNegativeButtonText)) {
            		x.setText(mNegativeButtonText);
            		if (mNegativeButtonClickListener != null) {
            			x.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					mNegativeButtonClickListener.onClick(customAlertDialog, DialogInterface.BUTTON_NEGATIVE);
            					customAlertDialog.dismiss();
            				}
            			});
            		}else{
            			// With no negative listener the button only closes the dialog.
            			x.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					customAlertDialog.dismiss();
            				}
            			});
            		}
            	}
            	Button z = (Button)layout.findViewById(R.id.z_3);
            	if(!TextUtils.isEmpty(mNeutralButtonText)){
            		z.setText(mNeutralButtonText);
            		if(mNeutralButtonClickListener != null){
            			z.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The order is: the text goes to gettext first, then the neutral
								// listener runs, then the dialog closes.
								if(getEditText != null && editText != null){
									String editable = editText.getText().toString();
									// With 34918 the text is filtered again here, so the delivered
									// value has been through stringFilter2 whether or not the
									// watcher already rewrote it.
									if(inputType == 34918){
										LogUtil.e("editable:"+editable);
										StringFilter mFilter = new StringFilter();
										String str = mFilter.stringFilter2(editable.toString());
										LogUtil.e("str:"+str);
										if(!editable.equals(str)){
											editable = str;
								        }
									}
									getEditText.gettext(editable);
								}
								mNeutralButtonClickListener.onClick(customAlertDialog, DialogInterface.BUTTON_NEUTRAL);
								customAlertDialog.dismiss();
							}
						});
            		}else{
            			z.setOnClickListener(new View.OnClickListener() {
            				
            				@Override
            				public void onClick(View v) {
            					customAlertDialog.dismiss();
            				}
            			});
            		}
            	}
            }else{
            	// Two-button mode: y is the positive button and x the negative one, both in the
            	// last_bottom row.
            	Button y = (Button)layout.findViewById(R.id.y);
            	LogUtil.e(mPositiveButtonText);
            	if(!TextUtils.isEmpty(mPositiveButtonText)){
            		y.setText(mPositiveButtonText);
            		if(mPositiveButtonClickListener != null){
            			y.setOnClickListener(new View.OnClickListener() {
            				@Override
            				public void onClick(View v) {
            					// The order here is: the positive listener runs first, then the
            					// input text goes to gettext, then the list state goes to
            					// DialogListView, then the dialog closes.
            					mPositiveButtonClickListener.onClick(customAlertDialog, DialogInterface.BUTTON_POSITIVE);
            					if(getEditText != null && editText != null){
									String editable = editText.getText().toString();
									if(inputType == 34918){
										LogUtil.e("editable:"+editable);
										StringFilter mFilter = new StringFilter();
										String str = mFilter.stringFilter2(editable.toString());
										LogUtil.e("str:"+str);
										if(!editable.equals(str)){
											editable = str;
								        }
									}
									getEditText.gettext(editable);
								}
            					if(mDialogListView != null){
            						// Both arrays are read at click time, so they reflect every
            						// tap passed through setItemSelect.
            						mDialogListView.setListview(myAdapter.getStoryNames(), myAdapter.getIsSelects());
            					}
            					customAlertDialog.dismiss();
            				}
            			});
            		}else{
            			y.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					customAlertDialog.dismiss();
            				}
            			});
            		}
            	}else{
            		// With no positive text, the button and the divider are removed.
            		y.setVisibility(View.GONE);
            		divide.setVisibility(View.GONE);
            	}
            	LogUtil.e(mNegativeButtonText);
            	Button x = (Button)layout.findViewById(R.id.x);
            	if (!TextUtils.isEmpty(mNegativeButtonText)) {
            		x.setText(mNegativeButtonText);
            		if (mNegativeButtonClickListener != null) {
            			x.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					mNegativeButtonClickListener.onClick(customAlertDialog, DialogInterface.BUTTON_NEGATIVE);
            					customAlertDialog.dismiss();
            				}
            			});
            		}else{
            			x.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					customAlertDialog.dismiss();
            				}
            			});
            		}
            	}else{
            		x.setVisibility(View.GONE);
            		divide.setVisibility(View.GONE);
            	}
            	// When only the positive button remains, it is stretched across the row; e.g.
            	// setPositiveButton("OK", l) with no negative text gives one full-width OK button.
            	// The cast requires y to sit in a RelativeLayout.
            	if(y.getVisibility() == View.VISIBLE && View.GONE == x.getVisibility()){
            		RelativeLayout.LayoutParams layoutParams =  (RelativeLayout.LayoutParams) y.getLayoutParams();
					layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
					y.setLayoutParams(layoutParams);
            	}
            }
            
            // Null is passed on as well, which leaves onKeyDown on Dialog's default handling.
            customAlertDialog.setDialogOnKeyDownListener(dialogOnKeyDownListener);
            return customAlertDialog;
        }
        /**
         * Builds only the layout and title, with none of create()'s message, input, list or button
         * wiring.
         */
        public CustomAlertDialog createMultiChoiceItems(){
        	LayoutInflater inflater = LayoutInflater.from(mContext);
            View layout = inflater.inflate(R.layout.dialog_toast_select, null);
            final CustomAlertDialog customAlertDialog = new CustomAlertDialog(mContext, R.style.CustomAlertDialog);
            customAlertDialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView TitleTv = (TextView) layout.findViewById(R.id.dialog_tv_title);
            TitleTv.setText(mTitle);
            return customAlertDialog;
        }
        public CustomAlertDialog show(){
        	CustomAlertDialog customAlertDialog = create();
        	// Non-cancelable, so the Back key does not cancel it; a key listener set through the
        	// builder still receives the key through onKeyDown.
        	customAlertDialog.setCancelable(false);
        	customAlertDialog.show();
        	// Dialog calls this listener before onKeyDown; returning false lets every key continue
        	// there.
        	customAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
        		@Override
        		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        			LogUtil.e("keyListen");
        				
        			return false;
        		}
			});
        	return customAlertDialog;
        }
    }
}
