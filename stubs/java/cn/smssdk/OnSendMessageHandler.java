// Stand-in for the Mob SMS SDK's pre-send hook: returning true stops the code from being sent.
package cn.smssdk;

public interface OnSendMessageHandler {
    boolean onSendMessage(String country, String phone);
}
