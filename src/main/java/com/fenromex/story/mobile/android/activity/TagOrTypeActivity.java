/*
 * Shows a list of names with a checkbox each, lets the user toggle them within a selection limit,
 * and returns the flags to the caller. The caller passes the names, the initial flags, a title and
 * the limit as extras. The click listener edits the shared isSelects array in place, and the
 * adapter redraws from it. The confirm button returns OK with the whole boolean array under
 * RETURN_POSITION, while the close button and the back key return LOSER without data.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;

public class TagOrTypeActivity extends CompatStatusBarActivity {
    /**
     * Result code for a confirmed selection; LOSER below is the cancel code, and both go to
     * setResult in place of the standard RESULT_OK or RESULT_CANCELED.
     */
    public static final int OK = 8192;
    public static final int LOSER = 6544;

    public static final String LIST_STORY_NAME = "storyName";
    public static final String LIST_ITEM_SELECT = "item_select";
    public static final String RETURN_POSITION = "return_position";
    public static final String TITLE = "title";
    /**
     * Extra key for the selection limit; a missing extra gives 1, which makes the list
     * single-choice.
     */
    public static final String MAX = "max";

    private ListView mListView;
    private TagOrPayAdapter mTagOrPayAdapter;
    private TextView titleTV;
    private TextView xBtn;
    private ImageView yBtn;

    String[] storyNames = null;
    /**
     * Parallel to storyNames: the adapter reads isSelects at the same position where it reads a
     * name, so both arrays are expected to have equal length.
     */
    boolean[] isSelects = null;
    private String title = "";

    private int max = 1;
    private String txtButtonX = "确定";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_or_type);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        if (Build.VERSION.SDK_INT >= 19) {
            int color = ContextCompat.getColor(this, R.color.colorAccent);
            toolbar.setBackgroundColor(color);
            setImmersiveStatusBar(false, color);
            toolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        // init runs before the extras are read, but its click listener only touches isSelects and
        // max later, when the user taps a row.
        init();
        Intent intent = getIntent();
        storyNames = intent.getStringArrayExtra(LIST_STORY_NAME);
        isSelects = intent.getBooleanArrayExtra(LIST_ITEM_SELECT);
        title = intent.getStringExtra(TITLE);
        max = intent.getIntExtra(MAX, 1);
        mTagOrPayAdapter = new TagOrPayAdapter();
        mListView.setAdapter(mTagOrPayAdapter);
        titleTV.setText(title);
        xBtn.setText(txtButtonX);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack();
        }
        return super.onKeyDown(keyCode, event);
    }

    private void goBack() {
        setResult(LOSER);
        finish();
    }

    private void isOK() {
        LogUtil.e("set result-----------------");
        for (boolean b : isSelects) {
            LogUtil.e(b + "");
        }
        Intent isOkIntent = new Intent();
        // This is the same array the click listener edited, so the caller gets one flag per name,
        // in input order.
        isOkIntent.putExtra(RETURN_POSITION, isSelects);
        setResult(OK, isOkIntent);
        finish();
    }

    private void init() {
        mListView = (ListView) findViewById(R.id.dialog_listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // A tap on a selected row always deselects it, whatever the limit.
                if (isSelects[position]) {
                    isSelects[position] = false;
                } else {
                    // j counts rows already selected. With max 3 and two selected it reaches 2,
                    // which is below 3, so the tap goes through. With three selected it reaches 3,
                    // and the tap is refused with a toast naming the limit.
                    int j = 0;
                    for (int i = 0; i < isSelects.length; i++) {
                        // With a limit of one, every flag is cleared first, so the new tap
                        // replaces the old choice instead of being refused.
                        if (max == 1) {
                            isSelects[i] = false;
                        } else {
                            if (isSelects[i]) {
                                j++;
                                if (j >= max) {
                                    CustomToast.showToast(TagOrTypeActivity.this, "最多选择" + max + "项");
                                    return;
                                }
                            }
                        }
                    }
                    isSelects[position] = true;
                }
                // Redraws the rows so their checkbox images follow the changed flags.
                mTagOrPayAdapter.notifyDataSetChanged();
            }
        });
        titleTV = (TextView) findViewById(R.id.dialog_tv_title);
        xBtn = (TextView) findViewById(R.id.x);
        yBtn = (ImageView) findViewById(R.id.y);
        xBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isOK();
            }
        });
        yBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goBack();
            }
        });
    }

    private class TagOrPayAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return storyNames.length;
        }

        @Override
        public String getItem(int i) {
            return storyNames[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHodler;
            // A recycled row already carries its holder as a tag, so inflation and view lookups
            // happen only for new rows.
            if (convertView == null) {
                viewHodler = new ViewHolder();
                convertView = LayoutInflater.from(TagOrTypeActivity.this).inflate(R.layout.dailog_adapter, null);
                viewHodler.mTextView = (TextView) convertView.findViewById(R.id.dialog_adapter_text);
                viewHodler.mImageView = (ImageView) convertView.findViewById(R.id.dialog_adapter_image);
                convertView.setTag(viewHodler);
            } else {
                viewHodler = (ViewHolder) convertView.getTag();
            }
            // The image is set on both branches because a recycled row may still show the previous
            // row's state.
            if (isSelects[i]) {
                viewHodler.mImageView.setBackgroundResource(R.drawable.checkbox_select_true);
            } else {
                viewHodler.mImageView.setBackgroundResource(R.drawable.checkbox_select_false);
            }
            viewHodler.mTextView.setText(storyNames[i]);
            return convertView;
        }

        private class ViewHolder {
            TextView mTextView;
            ImageView mImageView;
        }
    }
}
