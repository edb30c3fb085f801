/*
 * Dialog offering two ways to measure. A tap closes it and reports to the listener, if one is set:
 * 0 for drawing by points or 1 for walking.
 */
package com.solvotro.common.ui.activity.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.solvotro.common.R;

/**
 * 选择测量方式：0 点选绘制，1 走测
 */
public class ModeSelectDialog extends Dialog {

    public interface OnModeSelectListener {
        void onModeSelect(int type);
    }

    private OnModeSelectListener listener;

    public ModeSelectDialog(Context context) {
        super(context);
    }

    public void setOnModeSelectListener(OnModeSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set in onCreate, so the buttons exist only once the dialog is first shown.
        setContentView(R.layout.dialog_mode_select);
        findViewById(R.id.tv_draw).setOnClickListener(v -> select(0));
        findViewById(R.id.tv_walk).setOnClickListener(v -> select(1));
    }

    private void select(int type) {
        dismiss();
        if (listener != null) {
            listener.onModeSelect(type);
        }
    }
}
