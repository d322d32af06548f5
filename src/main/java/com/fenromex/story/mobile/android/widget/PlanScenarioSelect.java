/*
 * Builds a dialog that lets the user pick or type a plan scene for a story, then saves it with the
 * chosen plan time. On creation the scene list is read from an XML file on storage. That file is
 * first copied out of the app's assets when it is absent, and the parsed items fill a
 * NumberPicker. A toggle button swaps between the picker and a text box, and the confirm button
 * takes the text from whichever one is showing. It then updates the story's database row, sets an
 * alarm for the plan time and sends a broadcast asking receivers to refresh their list.
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.constant.MyConstant;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.PlanScene;
import com.fenromex.story.mobile.android.entity.StoryInformation;
import com.fenromex.story.mobile.android.service.DownLoadManager;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.MyAlarmUtil;
import com.fenromex.story.mobile.android.util.XmlParsing;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * 此类是计划情景的Dialog类
 */
public class PlanScenarioSelect extends Dialog {

    public PlanScenarioSelect(Context context) {
        super(context);
    }

    public PlanScenarioSelect(Context context, int theme) {
        super(context, theme);
    }

    protected PlanScenarioSelect(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Holds the views, the scene file and the parsed list between create and the click handlers;
     * calling create again overwrites these fields, which listeners from an earlier dialog also
     * read.
     */
    public static class Builder {
        private Context context;
        private NumberPicker numberPicker;
        private Button okBtn;
        private Button customBtn;
        private Button cancelBtn;
        private EditText editText;
        private File file;
        private ArrayList<PlanScene> arrayList;//场景列表
        /**
         * Scene text that goes into the database; the picker listener updates it, but the confirm
         * handler always sets it again before saving.
         */
        private String planText;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * 创建NumberPicker Dialog
         *
         * @param storyInformation 每次点击传递过来的故事信息类
         * @param millionSeconds   每次点击传递过来的毫秒
         * @param dbManager        每次点击的SQL初始化类
         */
        public PlanScenarioSelect create(final StoryInformation storyInformation, final long millionSeconds, final DBManager dbManager) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The dialog has no content until the inflated layout is added below, and init must
            // run on that same layout before any listener is attached to the controls.
            final PlanScenarioSelect planScenarioSelect = new PlanScenarioSelect(context);
            planScenarioSelect.setTitle("选择场景");
            View layout = inflater.inflate(R.layout.widget_dialog_plan_scenario_select, null);
            // The content view is added at wrapped width and height rather than filling the
            // window.
            planScenarioSelect.addContentView(layout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            init(layout);//初始化控件
            // The path is fixed under the storage root, so a file left by an earlier run is reused
            // as is and the asset copy is skipped.
            file = new File(MyConstant.SDSTORAGE + "/planScenario.xml");//指向sd上要存放的planScenario文件的位置
            if (!file.exists()) {//判断文件是否存在 不存在 则复制资产目录下的planScenario到sd
                AssetManager am = context.getAssets();
                InputStream is = null;
                FileOutputStream fos = null;
                try {
                    is = am.open("planScenario.xml");//获取资产目录下的planScenario
                    BufferedInputStream bis = new BufferedInputStream(is);//在上面的基础上加入缓冲流
                    // The copy moves 4096-byte chunks; read returns -1 at end of stream, which
                    // ends the loop because only positive counts are written.
                    byte[] b = new byte[1024 * 4];//定义字节数组
                    int len = bis.read(b);//将buffer装入读到的字节
                    fos = new FileOutputStream(file);//定义fileOutputStream
                    while (len > 0) {//只写入实际读到的字节
                        fos.write(b, 0, len);
                        len = bis.read(b);
                    }
                    // These closes cover the normal path; closeStream in finally runs on both
                    // paths, so the streams are still closed when the copy throws partway through.
                    is.close();//关闭流
                    bis.close();//关闭流
                    fos.close();//关闭流
                } catch (IOException e) {
                    // The IOException is printed and any partial copy is removed so it is copied
                    // again next time; parsing below still runs on whatever is at the path.
                    e.printStackTrace();
                    file.delete();
                } finally {
                    closeStream(fos);
                    closeStream(is);
                }
            }
            XmlParsing xmlParsing = new XmlParsing();
            // Each PlanScene's item becomes one picker entry at the same index, so a picker value
            // can be used directly as an index into arrayList, which both handlers rely on.
            arrayList = xmlParsing.parsingXMLBySaxForUri(context, file);
            String[] scenario = new String[arrayList.size()];//字符串数组
            for (int i = 0; i < arrayList.size(); i++) {//将解析出来的场景添加到字符串数组中
                PlanScene planScene = arrayList.get(i);
                scenario[i] = planScene.getItem();
            }
            //当取消和确认或自定义按钮被点击的时候，隐藏对话框
            numberPicker.setDisplayedValues(scenario);
            numberPicker.setMinValue(0);
            // For example, three scenes give picker values 0 to 2, each shown with the item at
            // that index.
            numberPicker.setMaxValue(scenario.length - 1);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    planScenarioSelect.dismiss();
                }
            });
            /**
             * 填充planText 为所选择的场景
             */
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                //OnValueChange方法将在其选择的值发生变化时调用。
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {//picker - 与之关联的NumberPicker
                    // This only tracks the last scroll; on confirm the picker's current value is
                    // read again.
                    planText = arrayList.get(newVal).getItem();////oldVal - 原始值,newVal - 当前的值
                }
            });
            /**
             * 确认按钮被点击的时候。将选中的场景写到数据库中。
             */
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ContentValues cv = new ContentValues();//实例化ContentValues对象，用于SQL的更新操作
                    // The toggle button's label doubles as the mode flag: when it does not read
                    // 自定义, the text box is visible and the typed text is used; otherwise the
                    // picker's current item is used.
                    if (!"自定义".equals(customBtn.getText().toString())) {//自定义模式 使用输入的场景名称
                        String planText2 = editText.getText().toString();//获取自定义输入的内容
                        LogUtil.e(planText2);//打印log
                        // Empty input shows a toast and returns before dismissing, so the dialog
                        // stays open for correction; text made only of spaces passes this check.
                        if ("".equals(planText2)) {//判断内容是否为空
                            CustomToast.showToast(context, "不能为空哦");
                            return;
                        }
                        writeScenario2Local(planText2, file);
                        planText = planText2;
                    } else {//选择场景模式 使用选择的场景名称
                        LogUtil.e("不是自定义");
                        String planText3 = planText = arrayList.get(numberPicker.getValue()).getItem();//选中的场景
                        LogUtil.e(planText3);
                        if ("".equals(planText3)) {
                            CustomToast.showToast(context, "不能为空哦");
                            return;
                        }
                    }
                    // Once the input is valid the dialog is dismissed first; the database update,
                    // alarm and broadcast follow in the same click.
                    planScenarioSelect.dismiss();//取消对话框
                    cv.put("story_plan_scenarios", planText);//将场景写到数据库
                    // The plan time is stored on the in-memory StoryInformation as well as in the
                    // row, and the row is matched on its SQL id; for example, a story with id 7
                    // updates the row where id=7.
                    storyInformation.setStoryPlanTime(millionSeconds);
                    cv.put("story_plan_time", storyInformation.getStoryPlanTime());//将毫秒值更新到SQL
                    dbManager.update(DBHelper.DB_STORY_TABLE, cv, "id=?", new String[]{storyInformation.getStorySQLId() + ""});//更新字段
                    MyAlarmUtil alarm = new MyAlarmUtil(context);
                    // The alarm is keyed by the same SQL id used for the row update.
                    alarm.setAlarm(millionSeconds, storyInformation.getStorySQLId());//设置闹钟
                    // The broadcast carries DownLoadManager.UPDATE_LIST under the state key, so
                    // receivers registered for this action can refresh their list.
                    Intent intent = new Intent("com.fenromex.story.mobile.download.brocast").putExtra("state", DownLoadManager.UPDATE_LIST);//含有意图的发起的广播
                    context.sendBroadcast(intent);
                    CustomToast.showToast(context, "《" + storyInformation.getStoryName() + "》" + "计划成功！");//显示成功Toast
                }
            });
            /**
             * 当自定义按钮被点击的时候，切换按钮显示文本为选择场景，显示编辑框，并将应先Picker隐藏。反过来亦然。
             */
            customBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press flips the label and swaps which input is visible; the confirm
                    // handler checks this label, so the label and the visibility must change
                    // together.
                    if ("自定义".equals(customBtn.getText().toString())) {
                        customBtn.setText("选择场景");
                        numberPicker.setVisibility(View.GONE);
                        editText.setVisibility(View.VISIBLE);
                    } else {
                        customBtn.setText("自定义");
                        numberPicker.setVisibility(View.VISIBLE);
                        editText.setVisibility(View.GONE);
                    }
                }
            });
            // The dialog is returned without being shown; the caller decides when to show it.
            return planScenarioSelect;
        }

        /**
         * 目前只创建XmlParsing，不写入任何内容
         *
         * @param planText2 planText2为所输入的自定义文字
         * @param file      file为planScenario所指向的路径
         */
        private void writeScenario2Local(String planText2, File file) {
            XmlParsing xmlParsing = new XmlParsing();
        }

        /**
         * Closes a stream that may be null and prints any IOException instead of throwing it, so
         * cleanup in finally cannot replace the error from the copy.
         */
        private void closeStream(Closeable c) {
            if (c != null) {
                try {
                    c.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Looks up the five controls in the inflated layout; create calls this before wiring
         * listeners, which would otherwise run against null fields.
         */
        private void init(View layout) {//控件的初始化
            numberPicker = (NumberPicker) layout.findViewById(R.id.dl_plan_scenario_select);
            okBtn = (Button) layout.findViewById(R.id.btn_sure_plan_scenario_select);
            customBtn = (Button) layout.findViewById(R.id.btn_custom_or_select_plan_scenario_select);
            cancelBtn = (Button) layout.findViewById(R.id.btn_cancel_plan_scenario_select);
            editText = (EditText) layout.findViewById(R.id.et_cancel_plan_scenario_select);
        }
    }
}
