/*
 * Dialog built from a layout. show inflates the layout, lets the caller bind views through
 * BindView, then displays the dialog.
 */
package com.baidu.mgame.onesdk.certification;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

/**
 * 本地提示弹窗：加载布局后由 BindView 绑定控件
 */
public class PromptCertDialog extends Dialog {

    public interface BindView {
        void onBind(PromptCertDialog dialog, View view);
    }

    private PromptCertDialog(Activity activity) {
        super(activity);
    }

    public static PromptCertDialog show(Activity activity, int layoutId, BindView bindView) {
        PromptCertDialog dialog = new PromptCertDialog(activity);
        // Must come before setContentView, because Android rejects window features once content is
        // set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(activity).inflate(layoutId, null);
        dialog.setContentView(view);
        // Back and outside taps cannot close it, so closing is left to the bound views, for
        // example through doDismiss.
        dialog.setCancelable(false);
        // Binding happens before show, so listeners are in place when the dialog appears.
        bindView.onBind(dialog, view);
        dialog.show();
        return dialog;
    }

    public void doDismiss() {
        dismiss();
    }
}
