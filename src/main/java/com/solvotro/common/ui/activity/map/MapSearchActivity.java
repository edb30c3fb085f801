/*
 * Place search page. Every edit of the search box, trimmed, starts an asynchronous input-tips
 * query, and the answer fills the list with the tips that carry a point. tips and the adapter are
 * rebuilt together in one order, so a tapped row position picks its Tip. That point is returned
 * under result_params with result code RESULT_CODE, and the page closes. Failures and empty
 * results show a message in tipsText.
 */
package com.solvotro.common.ui.activity.map;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.help.Inputtips;
import com.amap.api.services.help.InputtipsQuery;
import com.amap.api.services.help.Tip;
import com.solvotro.common.R;
import com.solvotro.common.ui.activity.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 地点搜索：输入关键字列出提示，点选后以 10000 返回坐标（result_params，LatLonPoint）
 */
public class MapSearchActivity extends BaseActivity implements Inputtips.InputtipsListener {

    /**
     * Returned through setResult in place of RESULT_OK, so callers must compare the result code
     * with this value.
     */
    public static final int RESULT_CODE = 10000;

    private EditText searchEdit;
    private ListView resultList;
    private TextView tipsText;
    private final List<Tip> tips = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_search);
        initComponent();
    }

    @Override
    protected void initViews() {
        initTitleBar("搜索地点");
        searchEdit = findViewById(R.id.et_search);
        resultList = findViewById(R.id.lv_result);
        tipsText = findViewById(R.id.tv_tips);
        adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, new ArrayList<>());
        resultList.setAdapter(adapter);
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void setListener() {
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        resultList.setOnItemClickListener((parent, view, position, id) -> {
            Intent data = new Intent();
            data.putExtra("result_params", tips.get(position).getPoint());
            setResult(RESULT_CODE, data);
            finish();
        });
    }

    private void search(String keyword) {
        // An empty or all-space box clears the list and hides the message, without a query.
        if (TextUtils.isEmpty(keyword)) {
            showTips(new ArrayList<>());
            return;
        }
        Inputtips inputtips = new Inputtips(mContext, new InputtipsQuery(keyword, ""));
        inputtips.setInputtipsListener(this);
        inputtips.requestInputtipsAsyn();
    }

    /**
     * 搜索结果：只列出有坐标的地点
     */
    @Override
    public void onGetInputtips(List<Tip> list, int rCode) {
        // On an error code the list is emptied and the code is shown in the message.
        if (rCode != AMapException.CODE_AMAP_SUCCESS) {
            tips.clear();
            adapter.clear();
            tipsText.setText("搜索失败（" + rCode + "），请检查网络后重试");
            tipsText.setVisibility(View.VISIBLE);
            return;
        }
        // Tips without a point are dropped, because a tapped row must return coordinates.
        List<Tip> located = new ArrayList<>();
        for (Tip tip : list) {
            if (tip.getPoint() != null) {
                located.add(tip);
            }
        }
        showTips(located);
        // This check comes after showTips because showTips hides the message view.
        if (located.isEmpty()) {
            tipsText.setText("没有找到相关地点");
            tipsText.setVisibility(View.VISIBLE);
        }
    }

    private void showTips(List<Tip> list) {
        tips.clear();
        tips.addAll(list);
        adapter.clear();
        for (Tip tip : list) {
            // A tip with no address shows its name alone; otherwise the second line joins district
            // and address.
            adapter.add(TextUtils.isEmpty(tip.getAddress()) ? tip.getName() : tip.getName() + "\n" + tip.getDistrict() + tip.getAddress());
        }
        tipsText.setVisibility(View.GONE);
    }
}
