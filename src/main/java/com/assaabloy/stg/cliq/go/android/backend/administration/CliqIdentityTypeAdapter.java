/*
 * Converts CliqIdentity values to and from Gson JSON objects with fixed property names, for
 * registration as a type adapter on a GsonBuilder. Serializing writes the AA code, both the plain
 * and the padded MKS name, gr and uid; deserializing reads the AA code, padded name, gr and uid
 * and supplies the function code itself, so a function code never survives a round trip.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import app.key.CliqIdentity;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Serializes CliqIdentity to json and deserializes it from json.
 */
class CliqIdentityTypeAdapter implements JsonSerializer<CliqIdentity>, JsonDeserializer<CliqIdentity> {

    /**
     * Function code given to every deserialized identity; an identity serialized with any other
     * code comes back with TK.
     */
    private static final FunctionCode DEFAULT_FUNCTION_CODE = FunctionCode.TK;

    /**
     * JSON member names shared by serialize and deserialize; changing one changes the JSON format
     * written and expected.
     */
    private static final String PROPERTY_AA_CODE = "aaCode";
    private static final String PROPERTY_MKS_NAME = "mksName";
    private static final String PROPERTY_MKS_NAME_PADDED= "mksNamePadded";
    private static final String PROPERTY_GR = "gr";
    private static final String PROPERTY_UID = "uid";

    @Override
    public CliqIdentity deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Gson throws IllegalStateException here if the element is not a JSON object, for example
        // an array or a bare string.
        JsonObject jsonObject = json.getAsJsonObject();
        // The json doesn't contain the function code so use the default value.
        return new CliqIdentity(getIntProperty(jsonObject, PROPERTY_AA_CODE),
                getPaddedMksNameProperty(jsonObject, PROPERTY_MKS_NAME_PADDED),
                DEFAULT_FUNCTION_CODE,
                getIntProperty(jsonObject, PROPERTY_GR),
                getIntProperty(jsonObject, PROPERTY_UID));
    }

    private static int getIntProperty(JsonObject jsonObject, String propertyName) {
        // JsonObject.get returns null for an absent member, so a missing property fails with a
        // NullPointerException instead of falling back to a default.
        return jsonObject.get(propertyName).getAsInt();
    }

    private static PaddedMksName getPaddedMksNameProperty(JsonObject jsonObject, String propertyName) {
        return PaddedMksName.ofPadded(jsonObject.get(propertyName).getAsString());
    }

    @Override
    public JsonElement serialize(CliqIdentity src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(PROPERTY_AA_CODE, src.getAaCode());
        // Only the padded form is read back in deserialize; the plain name is written alongside it
        // but ignored on input.
        jsonObject.addProperty(PROPERTY_MKS_NAME, src.getMksName().getName());
        jsonObject.addProperty(PROPERTY_MKS_NAME_PADDED, src.getMksName().toString());
        jsonObject.addProperty(PROPERTY_GR, src.getGr());
        jsonObject.addProperty(PROPERTY_UID, src.getUid());

        // The function code is ignored and not sent.

        return jsonObject;
    }

    static final class CallFromTestsOnly {
        static final FunctionCode DEFAULT_FUNCTION_CODE = CliqIdentityTypeAdapter.DEFAULT_FUNCTION_CODE;

        private CallFromTestsOnly() {
            // Do not instantiate
        }
    }

}
