/*
 * Holds a username and password pair as a plain bean with no validation; both fields stay null
 * until set.
 */
package com.fenromex.story.mobile.android.entity;

/**
 * 游客/注册用的用户名和密码
 */
public class Guest {
    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
