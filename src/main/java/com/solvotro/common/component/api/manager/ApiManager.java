/*
 * Builds server endpoint and H5 page addresses from the values in AppConfig. REST paths are
 * appended to getBaseUrl(), which adds a trailing slash to apiBaseUrl. H5 pages append a hash
 * route to h5BaseUrl with no separator added. AppConfig is read on every call, so the addresses
 * follow whatever it currently holds.
 */
package com.solvotro.common.component.api.manager;

import com.solvotro.common.config.AppConfig;

/**
 * 服务器接口地址
 */
public class ApiManager {

    private static final ApiManager instance = new ApiManager();

    public static ApiManager getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        // For an apiBaseUrl of X this gives X/, and getUserInfoUrl then gives X/api/user/info.
        return AppConfig.getInstance().apiBaseUrl + "/";
    }

    public String getSettingUrl() {
        return AppConfig.getInstance().h5BaseUrl + "#/setting";
    }

    public String getSearchUrl() {
        return AppConfig.getInstance().h5BaseUrl + "#/search/page";
    }

    /**
     * 地块详情（按 id）
     */
    public String getMassifInfoUrl() {
        return getBaseUrl() + "api/massif/info";
    }

    /**
     * 某次服务已有的轨迹
     */
    public String getServiceTrailListUrl() {
        return getBaseUrl() + "api/service/trail/list";
    }

    /**
     * 添加服务轨迹
     */
    public String getAddServiceTrailUrl() {
        return getBaseUrl() + "api/service/trail/add";
    }

    public String getUserInfoUrl() {
        return getBaseUrl() + "api/user/info";
    }

    public String getUserPhoneUrl() {
        return getBaseUrl() + "api/user/phone";
    }

    public String getVersionUrl() {
        return getBaseUrl() + "api/app/version";
    }

    /**
     * H5首页：底部导航的第一页
     */
    public String getHomeUrl() {
        // Uses the first entry of listMainTab, which is also menu item 0 in WebViewManager, so the
        // home page and the first tab load the same address.
        return AppConfig.getInstance().h5BaseUrl + AppConfig.getInstance().listMainTab.get(0);
    }

    /**
     * 地块配置：新建地块的默认名称
     */
    public String getDikuaiConfigUrl() {
        return getBaseUrl() + "api/massif/config";
    }

    /**
     * 地块列表（DT_SINGLE 每块一个点）；按 idList 查询（DT）时给出完整边界
     */
    public String getMassifListUrl() {
        return getBaseUrl() + "api/massif/list";
    }

    /**
     * 新建地块
     */
    public String getAddMassifUrl() {
        return getBaseUrl() + "api/massif/add";
    }

    /**
     * 文件上传
     */
    public String getUploadFileUrl() {
        return getBaseUrl() + "api/file/upload";
    }

    /**
     * H5 登录页
     */
    public String getLoginUrl() {
        return AppConfig.getInstance().h5BaseUrl + "#/login";
    }
}
