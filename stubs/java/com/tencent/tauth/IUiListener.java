// Stand-in for the QQ SDK's result listener (sign-in and share).
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
