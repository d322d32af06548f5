// Stand-in for the Baidu OAuth SDK's sign-in dialog: only its result listener is used (Baidu.authorize reports through it).
package com.baidu.api;

import android.os.Bundle;

public class BaiduDialog {
    public interface BaiduDialogListener {
        void onComplete(Bundle values);

        void onBaiduException(BaiduException e);

        void onError(BaiduDialogError e);

        void onCancel();
    }
}
