// Stand-in for the Baidu OAuth SDK's API error.
package com.baidu.api;

public class BaiduException extends Exception {
    public BaiduException(String message) {
        super(message);
    }
}
