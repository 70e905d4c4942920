/*
 * Mutable account record: the account's fields are copied in through setters, and clone yields a
 * copy that later setter calls on either object do not affect.
 */
package com.zenletia.sdk.login.bean;

/**
 * The logged-in account; stored in AppInfo through Gson.
 */
public class UserInfo implements Cloneable {
    private String username;
    private String password;
    private String pid;
    private String uid;
    private String nickname;
    /**
     * Defaults to 0 when never set.
     */
    private int plat;
    private String email;
    private String token;
    /** true when the server's is_ad is 1 */
    private boolean noAds;
    /**
     * Boxed, so an unset sex stays null rather than becoming 0.
     */
    private Integer sex;
    private String birthday;
    private String phone;
    private String picture;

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

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public int getPlat() {
        return plat;
    }

    public void setPlat(int plat) {
        this.plat = plat;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isNoAds() {
        return noAds;
    }

    public void setNoAds(boolean noAds) {
        this.noAds = noAds;
    }

    public void setSex(Integer sex) {
        this.sex = sex;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    @Override
    public UserInfo clone() {
        try {
            return (UserInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable, so it becomes an AssertionError
            // instead of a declared exception.
            throw new AssertionError(e);
        }
    }
}
