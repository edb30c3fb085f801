/*
 * The stand-in backend's routes for the H5 main screen (part of the app's backend, see StubServer):
 * users and their tokens, the newest app version and the user's phone, held in memory.
 */
package server;

import com.alibaba.fastjson.JSONObject;
import com.solvotro.common.encrypt.SignUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class WebRoutes {

    /** userId -> {boId, userName, token} */
    public static final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    /** {verId, verName, url, desc} of the newest Android build */
    public static JSONObject newestVersion;
    /** the phone number of the mobile-square user */
    public static String telephone;

    public static void register(StubServer server) throws IOException {
        users.clear();
        newestVersion = new JSONObject();
        newestVersion.put("verId", 1);
        newestVersion.put("verName", "1.0");
        telephone = null;
        String salt = signSalt();

        server.route("/api/user/info", request -> {
            JSONObject body = request.json();
            JSONObject user = users.get(String.valueOf(body.getString("userId")));
            String expected = user == null ? null
                    : SignUtils.sign(user.getString("token") + body.getString("timestamp") + body.getString("userId") + salt);
            if (expected == null || !expected.equals(body.getString("sign"))) {
                return StubServer.fail(-2, "登录已失效，请重新登录");
            }
            return StubServer.ok(user);
        });
        server.route("/api/app/version", request -> StubServer.ok(newestVersion));
        server.route("/api/user/phone", request -> {
            if (telephone == null) {
                return StubServer.fail(1, "没有手机号");
            }
            JSONObject data = new JSONObject();
            data.put("Telephone", telephone);
            return StubServer.ok(data);
        });
    }

    private static String signSalt() throws IOException {
        Properties p = new Properties();
        try (InputStream in = WebRoutes.class.getClassLoader().getResourceAsStream("app_config.properties")) {
            p.load(in);
        }
        return p.getProperty("sign_salt");
    }
}
