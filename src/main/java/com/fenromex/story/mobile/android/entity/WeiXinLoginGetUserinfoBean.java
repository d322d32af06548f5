package com.fenromex.story.mobile.android.entity;

/**
 * 微信 sns/userinfo 的返回(暂未使用其字段)
 */
public class WeiXinLoginGetUserinfoBean {
}
