/*
 * Builds the permission lists. getMustList holds the one permission that afterPermissions checks,
 * and getNormalList holds the two storage permissions. Each call returns a new list.
 */
package com.baidu.mgame.onesdk;

import android.Manifest;

import java.util.ArrayList;

/**
 * 必须权限与可选权限列表
 */
public class PermissionNameList {

    public static ArrayList<String> getMustList() {
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.READ_PHONE_STATE);
        return list;
    }

    public static ArrayList<String> getNormalList() {
        ArrayList<String> list = new ArrayList<>();
        list.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        return list;
    }
}
