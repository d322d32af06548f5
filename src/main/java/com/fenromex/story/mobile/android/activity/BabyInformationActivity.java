/*
 * Lets the user edit a child's sex, birthday, primary-school admission year and current grade, and
 * saves them first to a server and then to a local database table. onCreate loads the first stored
 * row, or sets the birthday to about five years before now, and fills the text views. The
 * birthday, admission-year and grade pickers keep those three views in step through
 * calculateGrade, getGradeString, currentFirstGradeYear and the two suanfa methods. The fields
 * sex, year and brithDate hold what gets sent. A save posts the values and, only on success,
 * inserts or updates the local row, broadcasts a change and closes the screen.
 */
package com.fenromex.story.mobile.android.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.liangmutian.mypicker.DataPickerDialogTest;
import com.example.liangmutian.mypicker.MyDatePicker;
import com.fenromex.story.mobile.android.R;
import com.fenromex.story.mobile.android.dao.DBHelper;
import com.fenromex.story.mobile.android.dao.DBManager;
import com.fenromex.story.mobile.android.entity.BabyInformation;
import com.fenromex.story.mobile.android.fragment.UserFragment;
import com.fenromex.story.mobile.android.util.CustomToast;
import com.fenromex.story.mobile.android.util.LogUtil;
import com.fenromex.story.mobile.android.util.NetRequestTool;
import com.fenromex.story.mobile.android.util.RequestManager;
import com.fenromex.story.mobile.android.util.SharedPreferenceUtils;
import com.fenromex.story.mobile.android.widget.MyProgressDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 类描述: 宝宝的信息
 */

public class BabyInformationActivity extends CompatStatusBarActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private ImageView cancelBtn;
    private TextView sureBtn;
    /**
     * Holds whatever string is sent and stored. The radio buttons set "f" or "m", while loaded
     * rows may still carry this default; both "f" and "男" select the man button.
     */
    private String sex = "男";
    /**
     * Admission year. It is overwritten from a stored row only when that row's year is above 1990,
     * and saveInformation parses it again from the admission-year view just before sending.
     */
    private int year = 2019;
    /**
     * Birthday as epoch milliseconds. It is updated by the date picker and written to the local
     * row after a successful upload.
     */
    private long brithDate = 0;
    private DBManager dbManager;
    /**
     * Stays null when the table had no row. That null later decides whether a successful save
     * inserts a new row or updates this row by its id.
     */
    private BabyInformation babyInformation;
    /**
     * Created with the activity, so it is shared by onCreate, which sets its initial selection,
     * and selectData, which reopens it and moves its selection after each valid pick.
     */
    MyDatePicker.Builder builder = new MyDatePicker.Builder(this);

    private MyProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baby_information);
        // The views must be looked up here, before the branches below write text into
        // dataChangeTv, admissionDateTv and gradeTv.
        init();
        final Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        // The colored toolbar and immersive status bar are used only from KitKat on. Older
        // versions hide both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int darkColor = ContextCompat.getColor(this, R.color.colorAccent);
            mToolbar.setBackgroundColor(darkColor);
            setImmersiveStatusBar(false, darkColor);
            mToolbar.setVisibility(View.VISIBLE);
            setBarVisiable(View.VISIBLE);
        } else {
            mToolbar.setVisibility(View.GONE);
            setBarVisiable(View.GONE);
        }
        long now = System.currentTimeMillis();//获取当前时间的毫秒值
        LogUtil.e("当前时间" + now);
        // The cast to long comes before the multiplication, so the product 157,680,000,000 does
        // not overflow int. Leap days are ignored, so the result is five 365-day years.
        long nine = (long) 5 * 365 * 24 * 60 * 60 * 1000;//要减去的时间的毫秒值
        LogUtil.e("要减去的时间" + nine);
        brithDate = now - nine;
        LogUtil.e("减去后时间" + brithDate);
        // The time is clamped so that a clock set earlier than five years after the epoch cannot
        // give a negative birthday.
        if (brithDate < 0) {
            brithDate = 0;
        }
        dbManager = new DBManager(this, DBHelper.getDBName(this));
        ArrayList<Object> oldBabyData;
        // All columns and rows of the baby table are read, but only the first row is ever used.
        oldBabyData = (ArrayList<Object>) dbManager.query(DBHelper.DB_USER_BABY_INFORMATION, null, null, null, null, null, null);
        //如果数据库中有数据，将这条数据取出，如果没有让brithDate默认为5岁
        if (oldBabyData == null || oldBabyData.size() == 0) {
            LogUtil.e("数据库中没有数据");
            //创建一个 Calendar 对象
            Calendar calendar = Calendar.getInstance();
            //用毫秒数设置 Calendar 的时间
            calendar.setTimeInMillis(brithDate);
            LogUtil.e("" + brithDate);
            //get(int field)：根据传进来的字段，返回对应的值
            nowYear = calendar.get(Calendar.YEAR);
            LogUtil.e("" + nowYear);
            nowMonth = calendar.get(Calendar.MONTH) + 1;
            nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            // Each picker value is one less than the date shown (year minus 1, zero-based month,
            // day minus 1). selectData applies the same shift after a pick, so the picker opens on
            // the displayed birthday.
            builder.setSelectYear(calendar.get(Calendar.YEAR) - 1);
            builder.setSelectMonth(calendar.get(Calendar.MONTH) + 1 - 1);
            builder.setSelectDay(calendar.get(Calendar.DAY_OF_MONTH) - 1);

            //显示默认生日
            dataChangeTv.setText(String.format("%d-%d-%d", nowYear, nowMonth, nowDay));
            // With no stored row, the admission year starts empty, so saveInformation refuses to
            // save until a year or a grade has been picked.
            admissionDateTv.setText("");

            //通过生日判断年级
            gradeTv.setText(calculateGrade(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
        } else {
            LogUtil.e("数据库中有数据");
            babyInformation = (BabyInformation) oldBabyData.get(0);
            sex = babyInformation.getSex();
            // A stored school year of 1990 or less is ignored and the default in year is kept.
            if (babyInformation.getSchoolYear() > 1990) {
                year = babyInformation.getSchoolYear();
            }
            brithDate = babyInformation.getBrith();
            LogUtil.e("yearSchool:" + year);
            LogUtil.e("brithDate:" + brithDate);
            // A stored birthday of zero is treated as unset and replaced by the same
            // five-years-ago default as an empty table.
            if (brithDate == 0) {
                LogUtil.e(brithDate + "：为0");
                brithDate = now - nine;
                LogUtil.e("减去后时间" + brithDate);
                if (brithDate < 0) {
                    brithDate = 0;
                }
            }
            LogUtil.e("brithDate:" + brithDate);
            //创建一个 Calendar 对象
            Calendar calendar = Calendar.getInstance();
            //用毫秒数设置 Calendar 的时间
            calendar.setTimeInMillis(brithDate);
            dataChangeTv.setText(String.format("%d-%d-%d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));

            //get(int field)：根据传进来的字段，返回对应的值
            nowYear = calendar.get(Calendar.YEAR);
            nowMonth = calendar.get(Calendar.MONTH) + 1;
            nowDay = calendar.get(Calendar.DAY_OF_MONTH);
            LogUtil.e("YEAR:" + nowYear);
            LogUtil.e("MONTH:" + nowMonth);
            LogUtil.e("DAY_OF_MONTH:" + nowDay);
            //builder内的值为偏移值  因为calendar内的月份是从0开始计算的
            builder.setSelectYear(calendar.get(Calendar.YEAR) - 1);
            builder.setSelectMonth(calendar.get(Calendar.MONTH) + 1 - 1);
            builder.setSelectDay(calendar.get(Calendar.DAY_OF_MONTH) - 1);

            admissionDateTv.setText("" + year);
            gradeTv.setText(calculateGrade(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH)));
            LogUtil.e("sex:" + sex);
            // Both the picker value "f" and the initial "男" map to the man button; any other
            // stored value checks the woman button.
            if ("f".equals(sex) || "男".equals(sex)) {
                manRb.setChecked(true);
            } else {
                womanRb.setChecked(true);
            }
        }
    }

    /**
     * These view fields are declared here but assigned in init, which onCreate calls before using
     * them.
     */
    private TextView dataChangeTv, admissionDateTv, gradeTv;
    private RadioButton manRb, womanRb;
    private RelativeLayout dataRl, gradeRL;
    private RelativeLayout goSchoolTimeRl;


    private void init() {
        cancelBtn = (ImageView) findViewById(R.id.btn_baby_cancel);
        cancelBtn.setOnClickListener(this);
        sureBtn = (TextView) findViewById(R.id.btn_sure_baby_activity);
        sureBtn.setOnClickListener(this);
        dataChangeTv = (TextView) findViewById(R.id.tv_data_select);
        dataChangeTv.setOnClickListener(this);
        admissionDateTv = (TextView) findViewById(R.id.tv_niaji_select_data);
        admissionDateTv.setOnClickListener(this);
        gradeTv = (TextView) findViewById(R.id.tv_niaji_select);
        gradeTv.setOnClickListener(this);
        radioGroup = (RadioGroup) findViewById(R.id.rg_baby_sex);
        radioGroup.setOnCheckedChangeListener(this);
        manRb = (RadioButton) findViewById(R.id.rb_baby_man);
        womanRb = (RadioButton) findViewById(R.id.rb_baby_woman);
        dataRl = (RelativeLayout) findViewById(R.id.rg_baby_data);
        dataRl.setOnClickListener(this);
        gradeRL = (RelativeLayout) findViewById(R.id.rg_baby_grade_now);
        gradeRL.setOnClickListener(this);
        goSchoolTimeRl = (RelativeLayout) findViewById(R.id.rl_niaji_select_data);
        goSchoolTimeRl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The branches are independent ifs, but each id appears in only one branch, so a click
        // runs at most one action.
        int id = v.getId();
        //保存
        if (id == R.id.btn_sure_baby_activity) {
            saveInformation();
        }
        //退出
        if (id == R.id.btn_baby_cancel) {
            finish();
        }
        //生日选择
        if (id == R.id.tv_data_select || id == R.id.rg_baby_data) {
            selectData();
        }
        //入学年选择
        if (id == R.id.tv_niaji_select_data || id == R.id.rl_niaji_select_data) {
            selectAdmissionData();
        }
        //就读年级选择
        if (id == R.id.tv_niaji_select || id == R.id.rg_baby_grade_now) {
            selectGrade();
        }
    }

    private void dialogShow() {
        // The dialog is kept in progressDialog so that both request callbacks can close it.
        progressDialog = new MyProgressDialog.Builder(BabyInformationActivity.this).setContent("请输入你要输入的信息").show();
    }

    private void dialogDismiss() {
        // The null check covers a dismiss before any upload has shown the dialog.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

    }

    private RadioGroup radioGroup;

    /**
     * Builds form fields from the current state and posts them to a path ending in the uid read
     * from shared preferences. The birthday is sent as the text shown, not as brithDate.
     */
    private void sendBabyInformation2Service() {
        HashMap<String, String> informationParams = new HashMap<>();
        if ("男".equals(sex) || "f".equals(sex)) {
            // The value sent is "f" for sex "男" or "f", and "m" for anything else.
            informationParams.put("field_user_child1_sex[und][0][value]", "f");
        } else {
            informationParams.put("field_user_child1_sex[und][0][value]", "m");
        }
        LogUtil.e(dataChangeTv.getText().toString());
        informationParams.put("field_user_child1_birth[und][0][value][date]", dataChangeTv.getText().toString());
        informationParams.put("field_user_child1_school_year[und][0][value]", "" + year);
        dialogShow();
        // The argument 4 is passed through to RequestManager unchanged. The local database is
        // touched only inside the success callback.
        RequestManager.getInstance(this).requestAsyn("ss/user/" + SharedPreferenceUtils.getSPInformation(this, "uesrIsLogin", "uid"), 4, informationParams, new RequestManager.ReqCallBack<String>() {
            @Override
            public void onReqSuccess(String result) {
                LogUtil.e(result);
                // A missing loaded row means this is the first save, so a row is inserted.
                // Otherwise the loaded row is updated in place, matching on its id.
                if (babyInformation == null) {
                    BabyInformation information = new BabyInformation();
                    information.setSex(sex);
                    information.setBrith(brithDate);
                    information.setSchoolYear(year);
                    dbManager.insertStoryInformation(DBHelper.DB_USER_BABY_INFORMATION, information);
                } else {
                    ContentValues values = new ContentValues();
                    values.put("user_child1_sex", sex);
                    values.put("user_child1_school_year", year);
                    values.put("user_child1_birth", brithDate);
                    LogUtil.e("" + year);
                    dbManager.update(DBHelper.DB_USER_BABY_INFORMATION, values, DBHelper.ID + " = ?", new String[]{babyInformation.getId() + ""});
                }
                CustomToast.showToast(BabyInformationActivity.this, getString(R.string.baby_information_acitivity_save));
                dialogDismiss();
                // Tells listeners for this action that the user view changed, passing the user
                // fragment's flag, before the screen closes.
                sendBroadcast(new Intent("com.fenromex.story.mobile.android.main.change").putExtra("flag", UserFragment.USER_FRAGMENT_VIEW));
                finish();
            }

            @Override
            public void onReqFailed(String errorMsg) {
                // On failure only the dialog closes. The screen stays open and nothing is written
                // locally.
                dialogDismiss();
            }
        });
    }

    private int nowYear, nowMonth, nowDay;

    /**
     * Shows the six primary grades and preselects the current label. indexOf returns -1 for an
     * empty or unknown label, so Math.max turns that into the first entry.
     */
    private void selectGrade() {
        String[] gradeArray = new String[]{"小学一年级", "小学二年级", "小学三年级", "小学四年级", "小学五年级", "小学六年级"};
        List<String> datas = new ArrayList<String>();
        for (String str : gradeArray) {
            datas.add(str);
        }
        final DataPickerDialogTest.Builder gradePickerBuilder = new DataPickerDialogTest.Builder(this);
        gradePickerBuilder.setData(datas);
        //当前年级在列表中的位置（0~5），即setSelection的参数
        gradePickerBuilder.setSelection(Math.max(0, datas.indexOf(gradeTv.getText().toString())));  //能获取到当前的选中的选中值
        gradePickerBuilder.setOnDataSelectedListener(new DataPickerDialogTest.OnDataSelectedListener() {
            @Override
            public void onDataSelected(String itemValue, int position) {
                //当前选中值显示在TextView上
                gradeTv.setText(itemValue);
                LogUtil.e(itemValue);
                // Derives the admission year that matches the grade just picked.
                suanfa2(itemValue);
            }

            @Override
            public void onCancel() {
            }
        });
        gradePickerBuilder.setTitle("请选择就读年级");
        gradePickerBuilder.create().show();
    }

    /**
     * Maps a grade label to an admission year counted back from currentFirstGradeYear. For
     * example, when that year is F, the third-grade label gives F - 2. The method returns the
     * grade's zero-based index, and 0 for any label that does not match.
     */
    private int suanfa2(String arg) {
        int num = 0;
        int xueqianNum = 0;
        int flag = currentFirstGradeYear();

        if (arg.equals("小学一年级")) {
            xueqianNum = flag;
            admissionDateTv.setText("" + xueqianNum);
            num = 0;
        } else if (arg.equals("小学二年级")) {
            xueqianNum = flag - 1;
            year = xueqianNum;
            admissionDateTv.setText("" + xueqianNum);
            num = 1;
        } else if (arg.equals("小学三年级")) {
            xueqianNum = flag - 2;
            year = xueqianNum;
            admissionDateTv.setText("" + xueqianNum);
            num = 2;
        } else if (arg.equals("小学四年级")) {
            xueqianNum = flag - 3;
            year = xueqianNum;
            admissionDateTv.setText("" + xueqianNum);
            num = 3;
        } else if (arg.equals("小学五年级")) {
            xueqianNum = flag - 4;
            year = xueqianNum;
            admissionDateTv.setText("" + xueqianNum);
            num = 4;
        } else if (arg.equals("小学六年级")) {
            xueqianNum = flag - 5;
            year = xueqianNum;
            admissionDateTv.setText("" + xueqianNum);
            num = 5;
        }
        return num;
    }


    /**
     * Replaces the shared builder's listener each time, then shows the date picker. The picker
     * returns year, one-based month and day in selectData[0..2].
     */
    private void selectData() {
        builder.setOnDateSelectedListener(new MyDatePicker.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int[] selectData) {
                SimpleDateFormat dateformat1 = new SimpleDateFormat("yyyy-MM-dd");
                Date date = null;
                try {
                    date = dateformat1.parse(String.format("%d-%d-%d", selectData[0], selectData[1], selectData[2]));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // A date later than now is rejected with a toast, and every view and field is left
                // as it was.
                if (date.getTime() > System.currentTimeMillis()) {
                    CustomToast.showToast(BabyInformationActivity.this, getString(R.string.baby_information_activity_input_time_error));
                } else {
                    dataChangeTv.setText(String.format("%d-%d-%d", selectData[0], selectData[1], selectData[2]));
                    brithDate = date.getTime();
                    // One valid birthday refreshes both the grade label and the admission year, so
                    // all three views stay consistent.
                    gradeTv.setText(calculateGrade(selectData[0], selectData[1], selectData[2]));
                    admissionDateTv.setText(getGradeString(selectData[0], selectData[1], selectData[2]) + "");
                    // Moves the picker's selection to the new date using the same minus-one
                    // offsets as onCreate.
                    builder.setSelectYear(selectData[0] - 1);
                    builder.setSelectMonth(selectData[1] - 1);
                    builder.setSelectDay(selectData[2] - 1);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        builder.create().show();
    }

    /**
     * The list holds the years 1990 through 2099, so a year's index is year - 1990; for example,
     * 2005 is at index 15. An empty view preselects index 0.
     */
    private void selectAdmissionData() {
        List<String> mList = new ArrayList<>();
        for (int i = 1990; i < 2100; i++) {
            mList.add(i + "");
        }
        final DataPickerDialogTest.Builder builder = new DataPickerDialogTest.Builder(this);
        builder.setData(mList);
        if (admissionDateTv.getText().toString().equals("")) {
            builder.setSelection(0);
        } else {
            builder.setSelection(Integer.parseInt(admissionDateTv.getText().toString()) - 1990);
        }  //能获取到当前的选中的选中值
        builder.setOnDataSelectedListener(new DataPickerDialogTest.OnDataSelectedListener() {
            @Override
            public void onDataSelected(String itemValue, int position) {
                // Picks after 2017 are rejected with a toast and change nothing.
                if (Integer.parseInt(itemValue) > 2017) {
                    CustomToast.showToast(BabyInformationActivity.this, "输入信息有误");
                } else {
                    //当前选中值显示在TextView上
                    admissionDateTv.setText(itemValue);
                    LogUtil.e(itemValue);
                    suanfa3(admissionDateTv.getText().toString());
                }
            }

            @Override
            public void onCancel() {
            }
        });
        builder.setTitle("请选择入学日期");
        builder.create().show();
    }

    /**
     * Inverse of suanfa2: an admission year equal to the first-grade year F shows grade one, and F
     * - 5 shows grade six. Any other year clears the grade label.
     */
    private void suanfa3(String arg) {
        int flag = currentFirstGradeYear();
        if (arg.equals("" + (flag))) {
            gradeTv.setText("小学一年级");
        } else if (arg.equals("" + (flag - 1))) {
            gradeTv.setText("小学二年级");
        } else if (arg.equals("" + (flag - 2))) {
            gradeTv.setText("小学三年级");
        } else if (arg.equals("" + (flag - 3))) {
            gradeTv.setText("小学四年级");
        } else if (arg.equals("" + (flag - 4))) {
            gradeTv.setText("小学五年级");
        } else if (arg.equals("" + (flag - 5))) {
            gradeTv.setText("小学六年级");
        } else {
            gradeTv.setText("");
        }
    }

    /**
     * 当前就读小学一年级的入学年份（与calculateGrade的规则一致）
     */
    private int currentFirstGradeYear() {
        Calendar calendar = Calendar.getInstance();
        int curMon = calendar.get(Calendar.MONTH) + 1;
        int firstYear = calendar.get(Calendar.YEAR) - 1;
        if (curMon > 8 || (curMon == 8 && calendar.get(Calendar.DAY_OF_MONTH) == 31)) {
            ++firstYear;
        }
        return firstYear;
    }


    /**
     * Checks the network first, then requires an admission year, and only then parses it into
     * year. The text can only come from the year pickers or from digits, so parseInt gets a
     * numeric string.
     */
    private void saveInformation() {
        //判断网络是否可用
        if (!NetRequestTool.isNetworkAvailable(this)) {
            CustomToast.showToast(this, R.string.complaint_acitvity_onreq_failed_cannot_find_server);
        } else if (admissionDateTv.getText().toString().equals("")) {
            CustomToast.showToast(this, R.string.baby_no_content);
        } else {
            year = Integer.parseInt(admissionDateTv.getText().toString());
            LogUtil.e("" + year);
            sendBabyInformation2Service();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The man button stores "f" and the woman button stores "m". These are the values onCreate
        // and sendBabyInformation2Service test for.
        if (checkedId == R.id.rb_baby_man) {
            LogUtil.e("rb_baby_man");
            sex = "f";
        }
        if (checkedId == R.id.rb_baby_woman) {
            LogUtil.e("rb_baby_woman");
            sex = "m";
        }
    }

    /**
     * 根据生日计算用户当前就读的小学年级
     * 不在一到六年级之内时返回空串
     *
     * @param year
     * @param month
     * @param day
     * @return
     */
    private String calculateGrade(int year, int month, int day) {
        // Works out the entry year: a child born from August 31 on enters a year later, at six.
        // The grade is the current year minus that year minus six, plus one from August 31 on. For
        // example, someone born in September of year Y, checked in October of Y + 9, gets
        // finalYear Y + 1 and grade (Y + 9) - (Y + 1) - 6 = 2, which becomes 3 and gives third
        // grade.
        int finalYear = year;
        //生日在8月31日及以后的，入学年份推迟一年
        if (month > 8 || (month == 8 && day == 31)) {
            ++finalYear;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int curYear = calendar.get(Calendar.YEAR);
        int curMon = calendar.get(Calendar.MONTH) + 1;
        LogUtil.e("" + curMon);
        int curday = calendar.get(Calendar.DAY_OF_MONTH);
        int grade = curYear - finalYear - 6;
        if (curMon > 8 || (curMon == 8 && curday == 31)) {
            ++grade;
        }
        String strGrade = "";
        // Grades outside 1 to 6, including zero and negatives for younger children, leave the
        // label empty.
        switch (grade) {
            case 1:
                strGrade = "小学一年级";
                break;
            case 2:
                strGrade = "小学二年级";
                break;
            case 3:
                strGrade = "小学三年级";
                break;
            case 4:
                strGrade = "小学四年级";
                break;
            case 5:
                strGrade = "小学五年级";
                break;
            case 6:
                strGrade = "小学六年级";
                break;
        }
        return strGrade;
    }

    /**
     * Returns the admission year, not a grade: the birth year, moved forward by one for birthdays
     * from August 31 on, plus six. For example, a birth in March of Y gives Y + 6, and a birth in
     * September of Y gives Y + 7.
     */
    private int getGradeString(int year, int month, int day) {
        int finalYear = year;
        //生日在8月31日及以后的，入学年份推迟一年
        if (month > 8 || (month == 8 && day == 31)) {
            ++finalYear;
        }
        int grade = 0;
        grade = finalYear + 6;
        return grade;
    }

}
