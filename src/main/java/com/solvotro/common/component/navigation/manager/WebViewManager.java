/*
 * Builds the bottom navigation from AppConfig.listMainTab and keeps it in step with the WebView
 * page. init uses each tab's list index as the item id and order, and takes the title from
 * main_tab_titles at the same index. Selecting an item loads h5BaseUrl plus that fragment. After
 * release drops the view, onPageChanged does nothing.
 */
package com.solvotro.common.component.navigation.manager;

import android.view.Menu;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solvotro.common.R;
import com.solvotro.common.config.AppConfig;
import com.tencent.smtt.sdk.WebView;

import java.util.List;

/**
 * 底部导航：各页取自 AppConfig.listMainTab，只在这些页面显示
 */
public class WebViewManager {

    private static final WebViewManager instance = new WebViewManager();

    private BottomNavigationView navView;

    public static WebViewManager getInstance() {
        return instance;
    }

    public void init(BottomNavigationView navView, WebView webView) {
        this.navView = navView;
        List<String> tabs = AppConfig.getInstance().listMainTab;
        String[] titles = navView.getResources().getStringArray(R.array.main_tab_titles);
        Menu menu = navView.getMenu();
        menu.clear();
        for (int i = 0; i < tabs.size(); i++) {
            menu.add(Menu.NONE, i, i, titles[i]);
        }
        navView.setOnNavigationItemSelectedListener(item -> {
            webView.loadUrl(AppConfig.getInstance().h5BaseUrl + tabs.get(item.getItemId()));
            return true;
        });
    }

    public void onPageChanged(String url) {
        if (navView == null) {
            return;
        }
        // Only an exact match of the url minus h5BaseUrl finds a tab; any extra query text gives
        // -1, which hides the bar.
        int tab = url == null ? -1 : AppConfig.getInstance().listMainTab.indexOf(url.replace(AppConfig.getInstance().h5BaseUrl, ""));
        navView.setVisibility(tab < 0 ? View.GONE : View.VISIBLE);
        if (tab >= 0) {
            navView.getMenu().getItem(tab).setChecked(true);
        }
    }

    public void release() {
        navView = null;
    }
}
