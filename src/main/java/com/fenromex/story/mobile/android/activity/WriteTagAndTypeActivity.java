/*
 * Lets the user build a list of up to ten tags, checks them with a server request and returns the
 * outcome to the calling activity. onCreate runs init, which creates both lists and wires the
 * buttons, then fills the editable list from the "array" extra and the read-only list by splitting
 * the "tag" extra on spaces. Typed text is added through either the add button or the keyboard
 * action, and any editable tag can be removed through a confirm dialog. The confirm button sends
 * every tag as name_0, name_1 and so on; the reply decides which tags come back in "array" and
 * which go into the name-to-id map, while a failed request returns the whole list under result
 * code 347.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SerializableMap;
import com.fenromex.story.mobile.android.widget.MyAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WriteTagAndTypeActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private RecyclerView baseRecyclerView;
    private TextView mTextView;
    /**
     * Tags the user edits; this same list object is handed to mTagOrTypeRecyclerViewAdapter, so
     * adding or removing here changes what it shows once notified. Both add paths stop at ten
     * entries.
     */
    private ArrayList<String> valueArr;
    private EditText mEditText;
    private Button addBtn;
    private TextView confirmBtn;
    private ImageView cancelBtn;
    private TagOrTypeRecyclerViewAdapter mTagOrTypeRecyclerViewAdapter;
    private TagOrTypeRecyclerViewAdapter baseTagOrTypeRecyclerViewAdapter;
    private RelativeLayout mRelativeLayoutGone;
    /**
     * Tags parsed from the "tag" extra, shown by baseTagOrTypeRecyclerViewAdapter as rows that
     * cannot be tapped or deleted.
     */
    private ArrayList<String> tagsArr;
    /**
     * Result code sent when the check request fails; that result carries only the "array" list,
     * with no name-to-id map.
     */
    public static final int RESULT_CANNOT_FIND_100 = 347;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /*隐藏状态栏*/
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Comes after requestWindowFeature, which Android rejects once content has been set.
        setContentView(R.layout.activity_write_tag_and_type);

        Intent intent = getIntent();

        // Must run before the extras are read: it creates valueArr and tagsArr, which are null
        // until then.
        init();
        ArrayList<String> array = intent.getStringArrayListExtra("array");
        // Entries are appended one by one so valueArr stays the same object the adapter already
        // holds.
        if (array!=null) {
            for (int i = 0; i < array.size(); i++) {
                valueArr.add(array.get(i));
            }
            mTagOrTypeRecyclerViewAdapter.notifyDataSetChanged();
        }

        String tags = intent.getStringExtra("tag");

        // Splits from the end: for "a b c" the loop takes "c", then "b", leaving "a", which is
        // added last, so tagsArr holds [c, b, a]. Two spaces in a row yield an empty entry. The
        // rows appear through baseTagOrTypeRecyclerViewAdapter, which holds tagsArr itself.
        if (tags!=null&&!tags.equals("")){
            String tmpTags = tags;
            if (tmpTags.indexOf(" ")!=-1) {
                while (tmpTags.indexOf(" ")!=-1){
                    String item = tmpTags.substring(tmpTags.lastIndexOf(" ") + 1, tmpTags.length());
                    LogUtil.e(item);
                    tagsArr.add(item);
                    tmpTags = tmpTags.substring(0,tmpTags.lastIndexOf(" "));
                }
                tagsArr.add(tmpTags);
            }else {
                tagsArr.add(tags);
            }
        }else {
            // With no tags the whole read-only section is hidden: the list, its title and the
            // rl_to_gone block.
            baseRecyclerView.setVisibility(View.GONE);
            mTextView.setVisibility(View.GONE);
            mRelativeLayoutGone.setVisibility(View.GONE);
        }
    }

    /**
     *初始化控件
     */
    private void init() {
        addBtn = (Button) findViewById(R.id.add_btn);
        // The listener reads mEditText and valueArr only when clicked, so it can be set before
        // they are assigned below.
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String tagString = mEditText.getText().toString();
                // Only an exactly empty string is rejected; text made only of spaces is added as a
                // tag.
                if (tagString.equals("")){
                    CustomToast.showToast(WriteTagAndTypeActivity.this,R.string.modify_activity_content);
                }else {
                    // A size above 9 means ten tags already exist: with 9 the tenth is added, with
                    // 10 the toast is shown.
                    if (valueArr.size()>9) {
                        CustomToast.showToast(WriteTagAndTypeActivity.this,"标签个数不能超过10个");
                    }else {
                        LogUtil.e(tagString);
                        valueArr.add(tagString);
                        setRecyclerViewAdapter();
                        mEditText.setText("");
                    }
                }
            }
        });
        valueArr = new ArrayList<>();
        tagsArr=new ArrayList<>();
        mEditText = (EditText) findViewById(R.id.edit_write_tag_and_type);
        mTextView = (TextView) findViewById(R.id.now_title);
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_for_tag_and_type);
        mTagOrTypeRecyclerViewAdapter = new TagOrTypeRecyclerViewAdapter(this,valueArr,true);
        mRecyclerView.setAdapter(mTagOrTypeRecyclerViewAdapter);
        // Three columns; auto-measure lets the RecyclerView size itself to its rows inside the
        // surrounding layout.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3);
        gridLayoutManager.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(gridLayoutManager);

        baseRecyclerView = (RecyclerView) findViewById(R.id.recyclerView_for_tag_and_type2);
        // Passing false makes this the read-only list: rows are not clickable and get the blue
        // background.
        baseTagOrTypeRecyclerViewAdapter = new TagOrTypeRecyclerViewAdapter(this,tagsArr,false);
        baseRecyclerView.setAdapter(baseTagOrTypeRecyclerViewAdapter);
        GridLayoutManager gridLayoutManager2 = new GridLayoutManager(this,3);
        gridLayoutManager2.setAutoMeasureEnabled(true);
        baseRecyclerView.setLayoutManager(gridLayoutManager2);

        mRelativeLayoutGone = (RelativeLayout) findViewById(R.id.rl_to_gone);

        cancelBtn = (ImageView) findViewById(R.id.y);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 0 is Activity.RESULT_CANCELED; no data goes back.
                setResult(0);
                finish();
            }
        });
        confirmBtn = (TextView) findViewById(R.id.x);
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestManager requestManager = RequestManager.getInstance(WriteTagAndTypeActivity.this);
                HashMap<String, String> hashMap = new HashMap<>();
                // Keys run from name_0 to name_(n-1) in list order; an empty list sends an empty
                // map.
                for (int i=0;i<valueArr.size();i++){
                    hashMap.put("name_"+i,valueArr.get(i));
                }
                requestManager.requestAsyn("storytag-list-json-check", 5, hashMap, new RequestManager.ReqCallBack<String>() {
                    @Override
                    public void onReqSuccess(String result) {
                        SerializableMap serializableMap = new SerializableMap();
                        HashMap<String,String> hashMap1 = new HashMap<>();
                        // Each node's name maps to its tid, and the first equal entry is removed
                        // from valueArr, so afterwards valueArr holds only names the reply did not
                        // list. Example: sent [a, b], reply lists node a with tid 7, giving map
                        // {a=7} and array [b]. A name entered twice loses one copy per matching
                        // node. If parsing throws partway, entries read so far are kept and the
                        // result is still RESULT_OK.
                        try {
                            JSONObject jsonObject1 = new JSONObject(result);
                            JSONArray jsonArray = jsonObject1.getJSONArray("storytype");
                            for (int i=0;i<jsonArray.length();i++){
                                JSONObject jsonObject2 = jsonArray.getJSONObject(i).getJSONObject("node");
                                hashMap1.put(jsonObject2.getString("name"), jsonObject2.getString("tid"));
                                //遍历valueArr和JsonArray，移除存在于JsonArray中的name
                                valueArr.remove(String.valueOf(jsonObject2.getString("name")));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent();
                        serializableMap.setMap(hashMap1);
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("array", valueArr);
                        bundle.putSerializable("hashMap",serializableMap);
                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onReqFailed(String errorMsg) {
                        // On failure nothing is removed; the full list goes back with
                        // RESULT_CANNOT_FIND_100.
                        LogUtil.e(errorMsg);
                        Intent intent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putStringArrayList("array",valueArr);
                        intent.putExtras(bundle);
                        setResult(RESULT_CANNOT_FIND_100,intent);
                        finish();
                    }
                });
            }
        });
        mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String tagString = v.getText().toString();
                // Same checks as the add button, but the empty-text toast uses a different string
                // resource.
                if (tagString.equals("")){
                    CustomToast.showToast(WriteTagAndTypeActivity.this,R.string.login_activity_no_null);
                }else {
                    if (valueArr.size()>9) {
                        CustomToast.showToast(WriteTagAndTypeActivity.this,"标签个数不能超过10个");
                    }else {
                        LogUtil.e(tagString);
                        valueArr.add(tagString);
                        setRecyclerViewAdapter();
                        v.setText("");
                    }
                }
                // Returning false leaves the action unconsumed, so the editor's default handling
                // for it still runs.
                return false;
            }
        });
    }

    /**
     * The adapter reads valueArr directly, so a notify is all the refresh needs.
     */
    private void setRecyclerViewAdapter() {
        mTagOrTypeRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a list of strings in a grid; with isClickable true, a tap asks for confirmation and
     * then removes that entry from the very list passed in.
     */
    private class TagOrTypeRecyclerViewAdapter extends RecyclerView.Adapter<TagOrTypeRecyclerViewAdapter.MyViewHolder>{

        private Context mContext;
        private ArrayList<String> mDatas;
        private boolean isClickable = true;

        public TagOrTypeRecyclerViewAdapter(Context mContext,ArrayList<String> licenseArray,boolean isClickable) {
            this.mContext = mContext;
            this.mDatas = licenseArray;
            this.isClickable = isClickable;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(mContext).inflate(R.layout.recyclerview_tagortype,parent,false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            holder.textView.setText(mDatas.get(position));
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final MyAlertDialog dialog = new MyAlertDialog(WriteTagAndTypeActivity.this, getString(R.string.my_alert_dialog_prompt), getString(R.string.write_tag_and_type_activity_delete));
                    dialog.setAlertDialog(getString(R.string.btn_cancel), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }, getString(R.string.my_alert_dialog_sure), new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // position was captured when the row was bound; notifyDataSetChanged
                            // rebinds every row, so after a removal each listener holds the new
                            // index.
                            mDatas.remove(position);
                            notifyDataSetChanged();
                        }
                    }).create().show();
                }
            });
            // Must come after setOnClickListener, which makes the view clickable again; false here
            // keeps the dialog from opening on read-only rows.
            holder.textView.setClickable(isClickable);
            if (!isClickable){
                holder.textView.setBackgroundResource(R.drawable.tag_base_blue_selector);
            }
        }

        @Override
        public int getItemCount() {
            return mDatas.size();
        }
        class MyViewHolder extends RecyclerView.ViewHolder{

            TextView textView;

            public MyViewHolder(View itemView) {
                super(itemView);
                textView = (TextView) itemView.findViewById(R.id.textview);
            }
        }
    }
}
