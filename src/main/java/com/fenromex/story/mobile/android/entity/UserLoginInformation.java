/*
 * Holds a logged-in user's details in sixteen private String fields and declares no methods, so
 * the class itself gives no way to read or set them; because it is Serializable, its field values
 * travel with Java serialization.
 */
package com.fenromex.story.mobile.android.entity;

import java.io.Serializable;

/**
 * 登录用户信息实体
 *
 */
public class UserLoginInformation implements Serializable {
    private String uid;// 用户id
    private String name;// 用户昵称
    private String mail;// 用户mail
    private String theme;
    private String signature;
    private String signature_format;
    private String created;// 用户注册时间
    private String access;
    private String login;// 用户登陆时间
    private String status; // 用户状态
    private String timezone;
    private String language;
    private String picture; // 用户头像
    private String sessidName;
    private String sessid;
    private String token;
}
