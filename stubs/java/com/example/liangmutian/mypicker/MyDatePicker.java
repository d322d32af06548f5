// Stand-in for the picker library's date dialog: year/month/day pickers whose OK reports {year, month, day} (month 1-based) to the listener.
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.Calendar;

public class MyDatePicker extends Dialog {
    private static final int MIN_YEAR = 1900;
    private static final int MAX_YEAR = 2100;

    public interface OnDateSelectedListener {
        void onDateSelected(int[] dates);

        void onCancel();
    }

    private final NumberPicker year;
    private final NumberPicker month;
    private final NumberPicker day;

    private MyDatePicker(Context context, Builder b) {
        super(context);
        final OnDateSelectedListener listener = b.listener;
        Calendar today = Calendar.getInstance();
        // Each selection is an index into a list starting at 1: year index y means year y + 1.
        year = picker(context, MIN_YEAR, MAX_YEAR, b.selectYear < 0 ? today.get(Calendar.YEAR) : b.selectYear + 1);
        month = picker(context, 1, 12, b.selectMonth < 0 ? today.get(Calendar.MONTH) + 1 : b.selectMonth + 1);
        day = picker(context, 1, 31, 1);
        fitDays();
        day.setValue(Math.min(day.getMaxValue(), b.selectDay < 0 ? today.get(Calendar.DAY_OF_MONTH) : b.selectDay + 1));
        NumberPicker.OnValueChangeListener refit = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fitDays();
            }
        };
        year.setOnValueChangedListener(refit);
        month.setOnValueChangedListener(refit);
        PickerFrame.build(this, "请选择日期", new NumberPicker[]{year, month, day}, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onDateSelected(new int[]{year.getValue(), month.getValue(), day.getValue()});
                }
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    private static NumberPicker picker(Context context, int min, int max, int value) {
        NumberPicker p = new NumberPicker(context);
        p.setMinValue(min);
        p.setMaxValue(max);
        p.setValue(Math.max(min, Math.min(max, value)));
        return p;
    }

    private void fitDays() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year.getValue(), month.getValue() - 1, 1);
        day.setMaxValue(c.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public static class Builder {
        private final Context context;
        private int selectYear = -1;
        private int selectMonth = -1;
        private int selectDay = -1;
        private OnDateSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setSelectYear(int index) {
            selectYear = index;
            return this;
        }

        public Builder setSelectMonth(int index) {
            selectMonth = index;
            return this;
        }

        public Builder setSelectDay(int index) {
            selectDay = index;
            return this;
        }

        public Builder setOnDateSelectedListener(OnDateSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public MyDatePicker create() {
            return new MyDatePicker(context, this);
        }
    }
}
