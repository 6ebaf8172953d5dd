/*
 * Non-cancelable alert that lists the denied permissions and opens this app's system settings
 * page. The page is started for a result with DEFAULT_SETTINGS_REQ_CODE, so the activity can
 * recognize the return. Instances are made only through Builder, whose rationale defaults to
 * empty.
 */
package com.baidu.mgame.onesdk.permissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * 权限被拒绝后的提示弹窗，引导进入应用设置页；返回时由 PermissionUtils.onActivityResult 处理
 */
public class AppSettingsDialog {
    /**
     * Request code matched when the settings page returns; keep it distinct from the activity's
     * other request codes.
     */
    public static final int DEFAULT_SETTINGS_REQ_CODE = 16061;

    private final Activity mActivity;
    private final String mRationale;

    private AppSettingsDialog(Activity activity, String rationale) {
        mActivity = activity;
        mRationale = rationale;
    }

    public void show() {
        // With no cancel and a single button, the only way out is the settings page.
        new AlertDialog.Builder(mActivity)
                .setTitle("权限申请")
                .setMessage("请在设置中开启以下权限：\n" + mRationale)
                .setCancelable(false)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package URI makes settings open this app's details page rather than
                        // a list.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", mActivity.getPackageName(), null));
                        mActivity.startActivityForResult(intent, DEFAULT_SETTINGS_REQ_CODE);
                    }
                }).show();
    }

    public static class Builder {
        private final Activity mActivity;
        private String mRationale = "";

        public Builder(Activity activity) {
            mActivity = activity;
        }

        public Builder setRationale(String rationale) {
            mRationale = rationale;
            return this;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(mActivity, mRationale);
        }
    }
}
