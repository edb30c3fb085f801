/*
 * A dialog that lists share targets in one row of equal-width text items, followed by a cancel
 * entry; it shows WeChat and Moments unless a platform array is given. Tapping a target hands the
 * web link to the UMeng share API, with the listener as its callback, and then reports onComplete
 * straight away. Tapping cancel reports cancel and closes the dialog.
 */
package com.solvotro.common.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvotro.common.utils.Utils;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;

/**
 * 分享对话框：选择平台分享网页
 */
public class ShareHelper extends Dialog {

    public interface ShareListener extends UMShareListener {
        /** 已交给分享平台 */
        void onComplete();

        /** 点了取消 */
        void cancel();
    }

    private static final SHARE_MEDIA[] DEFAULT_PLATFORMS = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE};
    private static final String[] NAMES = {"微信", "朋友圈"};

    /**
     * @param platforms 显示的平台，null 为微信、朋友圈
     */
    public ShareHelper(Context context, UMWeb web, SHARE_MEDIA[] platforms, ShareListener listener) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        int padding = Utils.dp2px(context, 16);
        layout.setPadding(padding, padding, padding, padding);
        for (SHARE_MEDIA platform : platforms == null ? DEFAULT_PLATFORMS : platforms) {
            TextView item = addItem(layout, NAMES[platform.ordinal()]);
            item.setOnClickListener(v -> {
                // The context is cast to Activity, so the dialog has to be built with an Activity
                // context.
                new ShareAction((Activity) context).setPlatform(platform).withMedia(web).setCallback(listener).share();
                listener.onComplete();
            });
        }
        addItem(layout, "取消").setOnClickListener(v -> {
            listener.cancel();
            dismiss();
        });
        setContentView(layout);
    }

    private TextView addItem(LinearLayout layout, String text) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setGravity(Gravity.CENTER);
        item.setTextSize(16);
        // Zero width with weight 1 splits the row equally among all items, each 48 dp tall.
        layout.addView(item, new LinearLayout.LayoutParams(0, Utils.dp2px(getContext(), 48), 1f));
        return item;
    }
}
