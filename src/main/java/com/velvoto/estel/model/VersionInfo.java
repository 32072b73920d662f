/*
 * Holds update information: a minimum and a latest version code, an update URL and its text, a
 * list of image URL patterns and an invite-registration flag. Accessors use snake_case names such
 * as getLatest_version_code, the same naming the fastjson-parsed models use.
 */
package com.velvoto.estel.model;

import java.util.List;

public class VersionInfo {
    /**
     * Exposed as least_version_code and stored separately from latestVersionCode; nothing here
     * makes one be at most the other.
     */
    private int leastVersionCode;
    private int latestVersionCode; //最新版本号
    private String updateUrl;
    private String updateContent;
    /**
     * Null until setImage_url_pattern is called.
     */
    private List<String> imageUrlPattern;
    private boolean inviteRegister;

    public String getUpdate_url() {
        return updateUrl;
    }

    public void setUpdate_url(String url) {
        this.updateUrl = url;
    }

    public String getUpdate_content() {
        return updateContent;
    }

    public void setUpdate_content(String updateContent) {
        this.updateContent = updateContent;
    }

    public List<String> getImage_url_pattern() {
        return imageUrlPattern;
    }

    public void setImage_url_pattern(List<String> imageUrlPattern) {
        this.imageUrlPattern = imageUrlPattern;
    }

    public int getLatest_version_code() {
        return latestVersionCode;
    }

    public void setLatest_version_code(int latestVersionCode) {
        this.latestVersionCode = latestVersionCode;
    }

    public int getLeast_version_code() {
        return leastVersionCode;
    }

    public void setLeast_version_code(int leastVersionCode) {
        this.leastVersionCode = leastVersionCode;
    }

    public boolean isInvite_register() {
        return inviteRegister;
    }

    public void setInvite_register(boolean inviteRegister) {
        this.inviteRegister = inviteRegister;
    }

}
