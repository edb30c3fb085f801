/*
 * Compares a version reported by the server with the installed version code and, only when the
 * server's is higher, shows a two-button dialog whose confirm action opens the download address in
 * an outside viewer. The dialog is kept in a field so release() can dismiss it when the host
 * screen goes away; a later check replaces that reference.
 */
package com.solvotro.common.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvotro.common.model.domain.app.AppNewVersion;
import com.solvotro.common.utils.dialog.DialogHelper;

import kotlin.Unit;

/**
 * app升级：有新版本时提示下载
 */
public class AppUpdater {

    private final Activity activity;
    private MaterialDialog dialog;

    public AppUpdater(Activity activity) {
        this.activity = activity;
    }

    /**
     * @param auto 自动检测时，没有新版本不提示
     */
    public void checkUpdate(AppNewVersion version, boolean auto) {
        // Equal counts as up to date: a verId of 12 against an installed code of 12 returns here.
        if (version.getVerId() <= GpsUtils.getVersionId()) {
            if (!auto) {
                ToastUtils.show("当前已是最新版本");
            }
            return;
        }
        dialog = DialogHelper.createDialog(activity, "发现新版本 " + version.getVerName() + "\n" + version.getDesc(),
                "立即更新", "以后再说", d -> download(version), null)
                .title(null, "版本更新");
        dialog.show();
    }

    private Unit download(AppNewVersion version) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
        return Unit.INSTANCE;
    }

    public void release() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
