/*
 * Holds one process-wide table from a JS command name to the page request still waiting for the
 * app's answer. Every method locks the class, and a second put under the same name replaces the
 * first request, so only the newest request's m is ever answered.
 */
package com.solvotro.common.webbrower.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 等待回调页面的 js 命令：命令名 -> 页面的请求
 */
public class JsMapCmd {

    private static final Map<String, JSONObject> cmds = new HashMap<>();

    public static synchronized void put(String cmd, JSONObject request) {
        cmds.put(cmd, request);
    }

    public static synchronized JSONObject get(String cmd) {
        return cmds.get(cmd);
    }

    public static synchronized boolean containsKey(String cmd) {
        return cmds.containsKey(cmd);
    }

    public static synchronized void remove(String cmd) {
        cmds.remove(cmd);
    }

    public static synchronized void clear() {
        cmds.clear();
    }

    /**
     * 页面请求的消息号 m，回调时原样带回
     */
    public static synchronized String getJsRequestM(String cmd) {
        // Null when nothing waits under this name or the waiting request carried no m.
        JSONObject request = cmds.get(cmd);
        return request == null ? null : request.getString("m");
    }
}
