/*
 * Loading dialog built in code: a spinner followed by the message on a white panel with 8 dp
 * rounded corners. The caller chooses whether back can cancel it.
 */
package com.solvotro.common.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvotro.common.utils.Utils;

/**
 * 加载中对话框：转圈加提示文字
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, String message, boolean cancelable) {
        super(context);
        setCancelable(cancelable);
        int padding = Utils.dp2px(context, 16);
        // A LinearLayout is horizontal by default, so the spinner and text sit side by side,
        // centered vertically. The text's 16 dp left padding separates it from the spinner.
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(Utils.dp2px(context, 8));
        layout.setBackground(background);
        layout.addView(new ProgressBar(context));
        TextView textView = new TextView(context);
        textView.setText(message);
        textView.setTextColor(Color.DKGRAY);
        textView.setPadding(padding, 0, 0, 0);
        layout.addView(textView);
        setContentView(layout);
    }
}
