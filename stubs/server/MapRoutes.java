/*
 * Stand-in for the backend's map interfaces (a group of StubServer routes): massifs by id and the
 * trails of each service, kept in memory.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapRoutes {

    /** Massifs by id: {id, uniqueId, state, systemAreaBusinessReqFormList: [{latitude, longitude}], ...}. */
    public final Map<String, JSONObject> massifs = new LinkedHashMap<>();
    /** The trails of each known service (busId): [{id, systemAreaBusinessResFormList: [{latitude, longitude}]}]. */
    public final Map<String, JSONArray> trails = new HashMap<>();
    private int nextTrailId = 1;
    /** Uploaded files by their URL. */
    public final Map<String, byte[]> files = new HashMap<>();
    /** Dictionary items by code: the tutorial video URL of each measuring mode. */
    public final Map<String, String> dictItems = new HashMap<>();
    private int nextMassifId = 1;

    public static MapRoutes register(StubServer server) {
        MapRoutes map = new MapRoutes();
        server.route("/api/massif/info", map::massifInfo);
        server.route("/api/service/trail/list", map::trailList);
        server.route("/api/service/trail/add", map::addTrail);
        server.route("/api/massif/list", map::massifList);
        server.route("/api/massif/config", map::massifConfig);
        server.route("/api/massif/add", map::addMassif);
        server.route("/api/file/upload", map::uploadFile);
        server.route("/api/pdmg/base/info/app/selItemListByDictId", map::dictItem);
        return map;
    }

    private synchronized Object massifInfo(StubServer.Request request) {
        JSONObject massif = massifs.get(request.json().getString("id"));
        return massif == null ? StubServer.fail(1, "地块不存在") : StubServer.ok(massif);
    }

    private synchronized Object trailList(StubServer.Request request) {
        JSONArray list = trails.get(request.json().getString("busId"));
        return list == null ? StubServer.fail(1, "服务不存在") : StubServer.ok(list);
    }

    /** Each entry of reqFormList is one segment of {longitude, latitude} points and becomes one trail. */
    private synchronized Object addTrail(StubServer.Request request) {
        JSONObject body = request.json();
        JSONArray list = trails.get(body.getString("busId"));
        if (list == null) {
            return StubServer.fail(1, "服务不存在");
        }
        JSONArray segments = body.getJSONArray("reqFormList");
        if (segments == null || segments.isEmpty()) {
            return StubServer.fail(2, "轨迹不能为空");
        }
        JSONArray added = new JSONArray();
        for (int i = 0; i < segments.size(); i++) {
            JSONArray points = segments.getJSONObject(i).getJSONArray("reqFormList");
            if (points == null || points.isEmpty()) {
                return StubServer.fail(2, "轨迹不能为空");
            }
            JSONArray line = new JSONArray();
            for (int j = 0; j < points.size(); j++) {
                JSONObject point = points.getJSONObject(j);
                JSONObject latLng = new JSONObject();
                latLng.put("latitude", point.getDoubleValue("latitude"));
                latLng.put("longitude", point.getDoubleValue("longitude"));
                line.add(latLng);
            }
            JSONObject trail = new JSONObject();
            trail.put("id", String.valueOf(nextTrailId++));
            trail.put("systemAreaBusinessResFormList", line);
            added.add(trail);
        }
        list.addAll(added);
        return StubServer.ok(null);
    }

    /** DT_SINGLE: every massif with only its first point; DT: the massifs of idList (all if none) in full. */
    private synchronized Object massifList(StubServer.Request request) {
        JSONObject body = request.json();
        JSONArray ids = body.getJSONArray("idList");
        boolean single = "DT_SINGLE".equals(body.getString("mode"));
        JSONArray list = new JSONArray();
        for (JSONObject massif : massifs.values()) {
            if (ids != null && !ids.contains(massif.getString("id"))) {
                continue;
            }
            JSONObject item = (JSONObject) massif.clone();
            JSONArray points = massif.getJSONArray("systemAreaBusinessReqFormList");
            if (single && points != null && points.size() > 1) {
                item.put("systemAreaBusinessReqFormList", new JSONArray(points.subList(0, 1)));
            }
            list.add(item);
        }
        return StubServer.ok(list);
    }

    /** The name the next massif gets unless the user changes it. */
    private synchronized Object massifConfig(StubServer.Request request) {
        return StubServer.ok("地块" + (massifs.size() + 1));
    }

    /** Keeps the massif (name, state, outline, area, region, image) and answers its new id. */
    private synchronized Object addMassif(StubServer.Request request) {
        JSONObject body = request.json();
        String name = body.getString("uniqueId");
        JSONArray points = body.getJSONArray("systemAreaBusinessReqFormList");
        if (name == null || name.isEmpty()) {
            return StubServer.fail(1, "地块名称不能为空");
        }
        for (JSONObject massif : massifs.values()) {
            if (name.equals(massif.getString("uniqueId"))) {
                return StubServer.fail(2, "地块名称已存在");
            }
        }
        if (points == null || points.size() < 3) {
            return StubServer.fail(3, "地块边界至少三个点");
        }
        String id = "M" + nextMassifId++;
        JSONObject massif = new JSONObject();
        massif.put("id", id);
        massif.put("uniqueId", name);
        massif.put("state", body.getString("state"));
        massif.put("fileUrl", body.getString("fileUrl"));
        massif.put("baseInfoAttrReqFormList", body.getJSONArray("baseInfoAttrReqFormList"));
        massif.put("systemAreaBusinessReqFormList", points);
        massifs.put(id, massif);
        return StubServer.ok(id);
    }

    /** Keeps the uploaded (multipart) body and answers the URL it is kept under. */
    private synchronized Object uploadFile(StubServer.Request request) {
        if (request.body.length == 0) {
            return StubServer.fail(1, "文件为空");
        }
        try {
            String url = "http://localhost:" + StubServer.configuredPort() + "/files/" + (files.size() + 1) + ".jpg";
            files.put(url, request.body);
            return StubServer.ok(url);
        } catch (IOException e) {
            return StubServer.fail(2, "文件保存失败");
        }
    }

    /** The item of the dictionary code, as a JSON string ("" for an unknown code). */
    private synchronized Object dictItem(StubServer.Request request) {
        String code = request.query == null ? "" : request.query.replaceFirst("^.*code=([^&]*).*$", "$1");
        return com.alibaba.fastjson.JSON.toJSONString(dictItems.getOrDefault(code, ""));
    }
}
