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
}
