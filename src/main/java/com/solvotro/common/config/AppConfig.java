/*
 * Loads app_config.properties from the classpath once, on the first getInstance call, and copies
 * its values into public fields. Strings are taken as stored and are null if a key is absent.
 * main_tabs is split on commas into listMainTab. Each switch goes through flag, which treats a
 * missing key as false. getInstance is synchronized, so concurrent first calls build a single
 * instance.
 */
package com.solvotro.common.config;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * 应用配置，读取 app_config.properties
 */
public class AppConfig {

    private static AppConfig instance;

    public String apiBaseUrl;
    public String apiAddressPortal;
    public String h5BaseUrl;
    /**
     * 底部导航各页的地址片段，依次为首页、搜索……
     */
    public List<String> listMainTab;
    public boolean debug;
    public boolean develop;
    public boolean notificationCheck;
    public boolean areaApp;
    public boolean mobileSquare;
    public boolean locationApp;
    public boolean centerApp;
    public boolean oneKeyLogin;
    public String oneKeyLoginAppId;
    public String oneKeyLoginAppKey;
    public boolean potato;
    public boolean demo;
    public boolean showTownship;
    public String signSalt;

    public static synchronized AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private AppConfig() {
        Properties p = new Properties();
        try (InputStream in = AppConfig.class.getClassLoader().getResourceAsStream("app_config.properties")) {
            // A missing resource makes getResourceAsStream return null, and load then throws. Any
            // error is rethrown as IllegalStateException and instance stays null, so getInstance
            // never returns a half-read config.
            p.load(in);
        } catch (Exception e) {
            throw new IllegalStateException("app_config.properties 读取失败", e);
        }
        apiBaseUrl = p.getProperty("api_base_url");
        apiAddressPortal = p.getProperty("api_address_portal");
        h5BaseUrl = p.getProperty("h5_base_url");
        // main_tabs must be present. split keeps spaces, so "a, b" yields "a" and " b", and the
        // list from Arrays.asList is fixed-size.
        listMainTab = Arrays.asList(p.getProperty("main_tabs").split(","));
        debug = flag(p, "debug");
        develop = flag(p, "develop");
        notificationCheck = flag(p, "notification_check");
        areaApp = flag(p, "area_app");
        mobileSquare = flag(p, "mobile_square");
        locationApp = flag(p, "location_app");
        centerApp = flag(p, "center_app");
        oneKeyLogin = flag(p, "one_key_login");
        oneKeyLoginAppId = p.getProperty("one_key_login_app_id");
        oneKeyLoginAppKey = p.getProperty("one_key_login_app_key");
        potato = flag(p, "potato");
        demo = flag(p, "demo");
        showTownship = flag(p, "show_township");
        signSalt = p.getProperty("sign_salt");
    }

    private static boolean flag(Properties p, String key) {
        // Example: " TRUE " trims and parses to true, while "yes" or "1" parse as false.
        return Boolean.parseBoolean(p.getProperty(key, "false").trim());
    }

    public boolean isDevelop() {
        return develop;
    }

    public boolean needNotificationCheck() {
        return notificationCheck;
    }

    public boolean isAreaApp() {
        return areaApp;
    }

    public boolean isMobileSquare() {
        return mobileSquare;
    }

    public boolean isLocationApp() {
        return locationApp;
    }

    public boolean isCenterApp() {
        return centerApp;
    }

    public boolean isOneKeyLoginEnabled() {
        return oneKeyLogin;
    }

    public boolean isPotato() {
        return potato;
    }

    public boolean isDemo() {
        return demo;
    }

    public boolean isShowTownship() {
        return showTownship;
    }
}
