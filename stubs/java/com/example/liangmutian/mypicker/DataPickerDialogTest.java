// Stand-in for the picker library's list dialog: one picker over the given strings whose OK reports the chosen value and index to the listener.
package com.example.liangmutian.mypicker;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class DataPickerDialogTest extends Dialog {
    public interface OnDataSelectedListener {
        void onDataSelected(String itemValue, int itemPosition);

        void onCancel();
    }

    private final NumberPicker picker;

    private DataPickerDialogTest(Context context, Builder b) {
        super(context);
        final List<String> data = b.data;
        final OnDataSelectedListener listener = b.listener;
        picker = new NumberPicker(context);
        picker.setMinValue(0);
        if (!data.isEmpty()) {
            picker.setDisplayedValues(data.toArray(new String[0]));
            picker.setMaxValue(data.size() - 1);
            picker.setValue(Math.max(0, Math.min(data.size() - 1, b.selection)));
        }
        picker.setWrapSelectorWheel(false);
        PickerFrame.build(this, b.title, new NumberPicker[]{picker}, new Runnable() {
            @Override
            public void run() {
                if (listener != null && !data.isEmpty()) {
                    listener.onDataSelected(data.get(picker.getValue()), picker.getValue());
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

    public static class Builder {
        private final Context context;
        private List<String> data = new ArrayList<String>();
        private int selection;
        private String title;
        private OnDataSelectedListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setData(List<String> data) {
            this.data = new ArrayList<String>(data);
            return this;
        }

        public Builder setSelection(int selection) {
            this.selection = selection;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOnDataSelectedListener(OnDataSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public DataPickerDialogTest create() {
            return new DataPickerDialogTest(context, this);
        }
    }
}
