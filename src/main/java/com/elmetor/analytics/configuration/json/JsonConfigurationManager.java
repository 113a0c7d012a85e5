/*
 * Turns JSON text, given directly or read from a character stream, into an IConfiguration. Both
 * constructors pass the text to the static buildConfiguration, which parses it into a JSONObject
 * and wraps it in a JsonConfiguration. The result is built once, when the manager is constructed,
 * and getConfiguration returns that same instance.
 */
package com.elmetor.analytics.configuration.json;

import com.elmetor.analytics.framework.configuration.IConfiguration;
import com.elmetor.analytics.framework.configuration.IConfigurationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This configuration manager is a JSON variation of the IConfigurationManager,
 * which supports JSON reading, parsing and storage.
 */
public class JsonConfigurationManager implements IConfigurationManager {
    private static final String TAG = "ConfigurationManager";
    private IConfiguration configuration;

    public JsonConfigurationManager(String json) {
        this.configuration = buildConfiguration(json);
    }

    public JsonConfigurationManager(InputStreamReader inputStreamReader) {
        if (inputStreamReader == null) {
            throw new NullPointerException("Parameter in constructor cannot be null");
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(inputStreamReader);
            StringBuilder sb = new StringBuilder();
            // readLine drops line terminators, so lines are joined with nothing between them. An
            // empty stream yields an empty string, which buildConfiguration rejects.
            for (String line = null; (line = reader.readLine()) != null; ) {
                sb.append(line);
            }

            // An IOException while reading is raised as an unchecked exception with its cause.
            this.configuration = buildConfiguration(sb.toString());
        } catch (IOException e) {
            throw new RuntimeException("The configuration stream could not be read.", e);
        } finally {
            // Closing the buffered reader also closes the wrapped stream. A failure to close is
            // ignored, so it cannot replace an exception already in flight.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    @Override
    public IConfiguration getConfiguration() {
        return configuration;
    }

    public static IConfiguration buildConfiguration(String jsonEnforcer) {
        // Only null and the exact empty string are caught here. Whitespace-only text goes on to
        // the parser.
        if ((jsonEnforcer == null) || ("".equalsIgnoreCase(jsonEnforcer))) {
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }

        JSONObject object;
        try {
            object = new JSONObject(jsonEnforcer);

            return new JsonConfiguration(object);
        } catch (JSONException exception) {
            // Parse errors throw the same exception and message as missing input.
            throw new NullPointerException("The JSON supplied cannot be parsed or does not contain any values.");
        }
    }
}
