/*
 * Holds server-provided constants, mainly VersionInfo, cached in a static field and saved as JSON
 * under "api_constant" so they survive restarts. getImageUrlPattern picks one image URL pattern
 * from that info and caches it. setServiceConstant replaces both caches together.
 */
package com.velvoto.estel.helper;

import android.animation.ArgbEvaluator;
import android.animation.TypeEvaluator;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.velvoto.estel.instances.PreferenceStore;
import com.velvoto.estel.model.VersionInfo;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 服务器常量
 */
public final class ServiceConstants {
    private static VersionInfo serviceConstant;

    public static final TypeEvaluator argbEvaluator = new ArgbEvaluator();
    /**
     * 匹配大写字母
     */
    public static Pattern upperCasePattern = Pattern.compile("[A-Z]");
    /**
     * 手机号码前缀
     */
    public static String[] mobilePrefixes = new String[]{"13", "14", "15", "17", "18"};
    /**
     * 国家代码
     */
    public static String countryCode = "CN";

    public static final Pattern imageUrlPlaceholderPattern = Pattern.compile("\\{uuid\\}|\\{width\\}|\\{format\\}");
    private static String imageUrlPattern;

    public static VersionInfo getServiceConstant(){
        if (serviceConstant == null) {
            // Built-in JSON used when nothing is saved or the saved string is empty, so version
            // codes and an image pattern exist from first launch.
            String defaultVersion = "{\"image_url_pattern\": [\"http://img.example/{uuid}@{width}w.{format}\"], \"latest_version_code\": 100, \"least_version_code\": 99, \"update_url\": \"http://update.example/d/android\"}";
            String jsonString = PreferenceStore.getInstance().getString("api_constant", defaultVersion);
            serviceConstant = JSON.parseObject(TextUtils.isEmpty(jsonString) ? defaultVersion : jsonString, VersionInfo.class);
        }
        return serviceConstant;
    }

    public static void setServiceConstant(VersionInfo versionInfo){
        if (versionInfo != null) {
            serviceConstant = versionInfo;
            // Clearing the cached pattern makes getImageUrlPattern choose again from the new list.
            imageUrlPattern = null;
            PreferenceStore.getInstance().putString("api_constant", JSON.toJSONString(versionInfo));
        }
    }

    /**
     * Picks a fixed entry per device by taking the device-id hash modulo the list size: with three
     * patterns, a hash of 10 selects index 1. An empty list returns "" without caching it, so the
     * next call tries again.
     */
    public static String getImageUrlPattern(){
        if (TextUtils.isEmpty(imageUrlPattern)) {
            List<String> pattern = getServiceConstant().getImage_url_pattern();
            if (CollectionUtils.isEmpty(pattern)) {
                return "";
            }

            int size = pattern.size();
            imageUrlPattern = pattern.get(Math.abs(AppUtils.getDeviceUuid().hashCode()) % size);
        }

        return imageUrlPattern;
    }
}
