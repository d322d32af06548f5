/*
 * Builds a dialog whose NumberPicker offers six fixed grade labels, with two buttons that both
 * close it. Builder.create() inflates dialog_grade_select, fills the picker and keeps it in a
 * field, so a caller reads the chosen index through getNumberPicker() after create().
 */
package com.fenromex.story.mobile.android.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import com.fenromex.story.mobile.android.R;

/**
 * 选择年级对话框
 */
public class GradeDialog extends Dialog {
    public GradeDialog(Context context) {
        super(context);
    }

    public GradeDialog(Context context, int theme) {
        super(context, theme);
    }

    protected GradeDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder {

        private Context context;
        private NumberPicker numberPicker;

        /**
         * Null until create() runs; create() replaces any picker passed to setNumberPicker.
         */
        public NumberPicker getNumberPicker() {
            return numberPicker;
        }

        public void setNumberPicker(NumberPicker numberPicker) {
            this.numberPicker = numberPicker;
        }

        /**
         * Reassigned on every create(), so they refer to the buttons of the latest dialog.
         */
        private Button cancleBtn, okBtn;


        public Builder(Context context) {
            this.context = context;

        }

        public GradeDialog create() {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Uses the default dialog theme; no style is passed.
            final GradeDialog dialog = new GradeDialog(context);
            dialog.setTitle("选择现在就读年级");
            View layout = inflater.inflate(R.layout.dialog_grade_select, null);
            dialog.addContentView(layout, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            numberPicker = (NumberPicker) layout.findViewById(R.id.id_dialog_grade_select);
            String[] grade = {"小学一年级", "小学二年级", "小学三年级", "小学四年级", "小学五年级", "小学六年级"};
            // The labels are set before the range. Range 0 to 5 then matches the six labels, so
            // getValue() is an index into grade, e.g. 2 for the third label.
            numberPicker.setDisplayedValues(grade);
            numberPicker.setMinValue(0);
            numberPicker.setMaxValue(grade.length - 1);

            cancleBtn = (Button) layout.findViewById(R.id.btn_cancle_dialog_grade_select);
            cancleBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            okBtn = (Button) layout.findViewById(R.id.btn_ok_dialog_grade_select);
            // Like cancel, OK only dismisses; the chosen value stays in the picker for the caller
            // to read.
            okBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            return dialog;

        }
    }
}
