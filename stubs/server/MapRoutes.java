/*
 * Stand-in for the backend's map interfaces (a group of StubServer routes): massifs by id and the
 * trails of each service, kept in memory.
 */
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapRoutes {

    /** Massifs by id: {id, uniqueId, state, systemAreaBusinessReqFormList: [{latitude, longitude}], ...}. */
    public final Map<String, JSONObject> massifs = new LinkedHashMap<>();
    /** The trails of each known service (busId): [{id, systemAreaBusinessResFormList: [{latitude, longitude}]}]. */
    public final Map<String, JSONArray> trails = new HashMap<>();
    private int nextTrailId = 1;

    public static MapRoutes register(StubServer server) {
        MapRoutes map = new MapRoutes();
        server.route("/api/massif/info", map::massifInfo);
        server.route("/api/service/trail/list", map::trailList);
        server.route("/api/service/trail/add", map::addTrail);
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
}
