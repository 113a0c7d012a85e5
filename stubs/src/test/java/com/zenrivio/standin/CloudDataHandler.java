package com.zenrivio.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Part of the stand-in server: the battery cloud lookups of appinfo.vendor.example.
 * GET /rep/v1/&lt;device&gt;/&lt;package&gt;/models/&lt;model&gt;/battery answers the model's drain rate
 * ({"mean","stdDev"}) from drainrate.json, 404 for a model it lacks; POST
 * /rep/v1/models/&lt;model&gt;/apps ({"apps":[{"pack","ver"}]}) answers each app with its scores from
 * appscores.json (respCode 200, mean, stdDev, rating) or respCode 204. Keys are taken as sent.
 */
public class CloudDataHandler implements Handler {

    @Override
    public void handle(Call call) throws IOException {
        String[] parts = call.path.split("/");
        int models = java.util.Arrays.asList(parts).indexOf("models");
        if (models < 0 || models + 2 >= parts.length) {
            return;
        }
        String model = URLDecoder.decode(parts[models + 1], StandardCharsets.UTF_8);
        if (call.method.equals("GET") && parts[models + 2].equals("battery")) {
            JsonObject rates = read(call.host, "/drainrate.json");
            if (rates.has(model)) {
                call.reply(200, rates.get(model).toString());
            }
        } else if (call.method.equals("POST") && parts[models + 2].equals("apps")) {
            JsonObject scores = read(call.host, "/appscores.json");
            JsonArray apps = new JsonArray();
            for (JsonElement asked : JsonParser.parseString(call.text()).getAsJsonObject().getAsJsonArray("apps")) {
                JsonObject app = asked.getAsJsonObject().deepCopy();
                JsonObject known = scores.getAsJsonObject(app.get("pack").getAsString());
                app.addProperty("respCode", known == null ? 204 : 200);
                if (known != null) {
                    for (String key : known.keySet()) {
                        app.add(key, known.get(key));
                    }
                }
                apps.add(app);
            }
            JsonObject reply = new JsonObject();
            reply.add("apps", apps);
            call.reply(200, reply.toString());
        }
    }

    private static JsonObject read(String host, String path) throws IOException {
        File file = StandInServer.dataFile(host, path);
        return JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
    }
}
