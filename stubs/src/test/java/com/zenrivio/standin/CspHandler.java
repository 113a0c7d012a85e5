package com.zenrivio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in server: the CSP back end (hosts &lt;service&gt;.ccs.vendorcom.example).
 * Service discovery (POST /applicationurls) answers each asked app id with this server's own
 * service URLs; basic enrolment (.../SyncClientId, .../RegisterOffline) issues client ids and keeps
 * each one's nonce, refusing an unknown id (CE_1013) or a nonce it did not issue last (1007);
 * the policy service (.../Policy/GetConfig) answers the policy that data file policies.json holds
 * for the app id, 404 for an app id it lacks. Context and event uploads are kept as posted.
 * App keys and signatures are taken as sent. The event uploads' services retry exponentially
 * ("expo"), the others at the policy's refresh interval.
 */
public class CspHandler implements Handler {

    private static final long TTL_SECONDS = 24 * 3600;
    private static final String[][] SERVICES = {
            {"CSP_Basic_Enroll", "basic-enroll", "/v2/api/"},
            {"CSP_Context_Enroll", "context-enroll", "/v2/api/"},
            {"CSP_CommandTracker", "gns", "/v2/commandtrackerwebapi"},
            {"CSP_Policy", "policy", "/v2/"},
            {"CSP_Policy_Orch", "policy", "/v2/"},
            {"CSP_LNS", "lns", "/v2/"},
            {"CSP_MSG", "gns", "/v2/messaging"},
            {"CSP_GNS", "gns", "/v2/gnm"},
            {"CSP_Enrollment", "enrollment", "/v2/"},
            {"CSP_GenAnalytics", "flume", "/v2/", "expo"},
            {"CSP_DataAnalytics", "analytics", "/v2/", "expo"},
    };

    private final Map<String, String> nonces = new ConcurrentHashMap<>();

    /** The nonce last issued to a client id, or null for an id this server never enrolled. */
    public String nonce(String clientId) {
        return nonces.get(clientId);
    }

    @Override
    public void handle(Call call) throws IOException {
        if (!call.method.equals("POST")) {
            return;
        }
        if (call.path.endsWith("/applicationurls")) {
            discover(call);
        } else if (call.path.endsWith("/SyncClientId")) {
            sync(call);
        } else if (call.path.endsWith("/RegisterOffline")) {
            registerOffline(call);
        } else if (call.path.endsWith("/Policy/GetConfig")) {
            policy(call);
        }
    }

    private void discover(Call call) throws IOException {
        String domain = call.host.substring(call.host.indexOf('.'));
        JsonArray reply = new JsonArray();
        for (JsonElement app : body(call).getAsJsonArray("app_list")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("application_id", app.getAsJsonObject().get("application_id").getAsString());
            entry.addProperty("ttl", String.valueOf(now() + TTL_SECONDS));
            entry.addProperty("profile_status", "exists");
            JsonArray urls = new JsonArray();
            for (String[] service : SERVICES) {
                JsonObject url = new JsonObject();
                url.addProperty("service_name", service[0]);
                url.addProperty("primary_url", "https://" + service[1] + domain + service[2]);
                url.addProperty("secondary_url", "");
                JsonObject params = new JsonObject();
                params.addProperty("retry_type", service.length > 3 ? service[3] : "");
                params.addProperty("http_method", "POST");
                params.addProperty("randomize", "false");
                url.addProperty("additional_params", params.toString());
                urls.add(url);
            }
            entry.addProperty("urls", urls.toString());
            reply.add(entry);
        }
        call.reply(200, reply.toString());
    }

    private void sync(Call call) throws IOException {
        JsonObject request = body(call);
        String clientId = text(request, "client_id");
        String next = text(request, "next_nonce");
        if (clientId.isEmpty()) {
            clientId = UUID.randomUUID().toString();
        } else if (!nonces.containsKey(clientId)) {
            error(call, "CE_1013", "client id " + clientId + " is not enrolled");
            return;
        } else if (!Arrays.asList(text(request, "prev_nonce").split(",")).contains(nonces.get(clientId))) {
            error(call, "1007", "client id and nonce mismatch");
            return;
        }
        enrolled(call, clientId, next);
    }

    private void registerOffline(Call call) throws IOException {
        JsonObject request = body(call);
        String clientId = text(request, "client_id");
        if (clientId.isEmpty() || nonces.containsKey(clientId)) {
            error(call, "CE_1014", "client id " + clientId + " cannot be registered");
            return;
        }
        enrolled(call, clientId, text(request, "next_nonce"));
    }

    private void enrolled(Call call, String clientId, String nonce) throws IOException {
        nonces.put(clientId, nonce);
        JsonObject reply = new JsonObject();
        reply.addProperty("client_id", clientId);
        reply.addProperty("nonce", nonce);
        reply.addProperty("ttl", now() + TTL_SECONDS);
        call.reply(200, reply.toString());
    }

    private void policy(Call call) throws IOException {
        String appId = text(body(call), "app_id");
        File file = StandInServer.dataFile(call.host, "/policies.json");
        JsonObject policies = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
        if (policies.has(appId)) {
            call.reply(200, policies.get(appId).toString());
        } else {
            error(call, "404", "no policy for " + appId);
        }
    }

    private static void error(Call call, String code, String message) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("errorCode", code);
        reply.addProperty("message", message);
        call.reply(code.equals("404") ? 404 : 400, reply.toString());
    }

    private static JsonObject body(Call call) {
        return JsonParser.parseString(call.text()).getAsJsonObject();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
