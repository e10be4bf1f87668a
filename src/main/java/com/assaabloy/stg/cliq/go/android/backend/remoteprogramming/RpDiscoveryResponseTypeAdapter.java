/*
 * Gson deserializer that builds an RpDiscoveryResponse from a JSON object's two integer
 * properties, e.g. {"minApiVersion": 1, "maxApiVersion": 3} gives the range 1 to 3.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

class RpDiscoveryResponseTypeAdapter implements JsonDeserializer<RpDiscoveryResponse> {

    private static final String ATTRIBUTE_MIN_API_VERSION = "minApiVersion";
    private static final String ATTRIBUTE_MAX_API_VERSION = "maxApiVersion";


    @Override
    public RpDiscoveryResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // getAsJsonObject throws if the payload is not a JSON object, for example an array.
        final JsonObject jsonObject = json.getAsJsonObject();
        final int MIN_API_VERSION = jsonToInt(jsonObject, ATTRIBUTE_MIN_API_VERSION);
        final int MAX_API_VERSION = jsonToInt(jsonObject, ATTRIBUTE_MAX_API_VERSION);

        return new RpDiscoveryResponse(MIN_API_VERSION, MAX_API_VERSION);
    }


    private static int jsonToInt(JsonObject jsonObject, String propertyName) {
        // A missing property makes get return null, so this line fails with NullPointerException.
        // A non-numeric value makes getAsInt throw.
        return jsonObject.get(propertyName).getAsInt();
    }
}
