/*
 * Base for the app's screens. It keeps the activity as mContext, wires a shared title bar and
 * fixes the setup order of subclasses. It also routes POST requests back to the activity itself as
 * their NetworkCallback, whose default does nothing.
 */
package com.solvotro.common.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.R;
import com.solvotro.common.network.AsyncTaskMessage;
import com.solvotro.common.network.HttpHelper;
import com.solvotro.common.network.NetworkCallback;

public abstract class BaseActivity extends AppCompatActivity implements NetworkCallback {

    protected Activity mContext;

    protected TextView tvTitle;
    protected View rlBack;
    protected View rlClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
    }

    /**
     * 标题栏：标题文字、返回
     */
    public void initTitleBar(String title) {
        // Any of the three views may be absent from a layout; a missing one stays null and is
        // skipped. rlClose is only looked up here, and no listener is attached to it.
        tvTitle = findViewById(R.id.tv_title);
        rlBack = findViewById(R.id.rl_back);
        rlClose = findViewById(R.id.rl_close);
        if (tvTitle != null) {
            tvTitle.setText(title);
        }
        if (rlBack != null) {
            rlBack.setOnClickListener(v -> onBackPressed());
        }
    }

    protected void initComponent() {
        // Views exist before listeners attach to them, and listeners are in place before data
        // loading starts.
        initViews();
        setListener();
        initData();
    }

    protected abstract void initViews();

    protected abstract void initData();

    protected abstract void setListener();

    /**
     * POST 请求，结果在主线程回调 networkCallBack
     */
    public void httpRequestPost(int requestCode, String url, JSONObject params) {
        HttpHelper.post(requestCode, url, params, this);
    }

    @Override
    public void networkCallBack(AsyncTaskMessage message) {
    }
}
