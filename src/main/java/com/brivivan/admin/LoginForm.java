/*
 * Holds what the login page submits as a Struts form bean: user name, password, chosen theme, the
 * theme cookie choice and a request URL, each a plain string with its own getter and setter.
 */
package com.brivivan.admin;

import org.apache.struts.action.ActionForm;

/**
 * Login page form: credentials, the chosen theme and whether to store it in a cookie.
 */
public class LoginForm extends ActionForm {
    private String theme;
    private String themeCookie;
    private String username;
    private String password;
    private String requestUrl;

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
    }

    public String getThemeCookie() {
        return themeCookie;
    }

    public void setThemeCookie(String themeCookie) {
        this.themeCookie = themeCookie;
    }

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

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    /**
     * Sets all five fields back to null. It takes no arguments, so it is a separate method from
     * the reset(mapping, request) that Struts calls before filling a form, and callers must invoke
     * it themselves.
     */
    public void reset() {
        theme = null;
        themeCookie = null;
        username = null;
        password = null;
        requestUrl = null;
    }
}
