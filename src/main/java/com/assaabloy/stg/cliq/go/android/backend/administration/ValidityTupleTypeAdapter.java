/*
 * Maps a ValidityTuple, which pairs a programmed and a desired Validity, to a JSON object with one
 * interval string per property, and back. Each Validity becomes either one of two sentinel
 * intervals spanning the two SimpleDate limit constants, or a start/end ISO 8601 interval with a
 * time suffix. Parsing compares against the sentinels first and otherwise splits on the slash.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.SimpleDate;
import com.assaabloy.stg.cliq.go.android.domain.Validity;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class ValidityTupleTypeAdapter implements JsonSerializer<ValidityTuple>, JsonDeserializer<ValidityTuple> {

    private static final String PROPERTY_PROGRAMMED_INTERVAL = "programmedInterval";
    private static final String PROPERTY_DESIRED_INTERVAL = "desiredInterval";
    /**
     * Never-valid uses the full span reversed, last date first, while always-valid below uses it
     * in order.
     */
    private static final String NEVER_VALID = toIso8601Interval(SimpleDate.LAST_CLIQ_DATE, SimpleDate.FIRST_CLIQ_DATE);
    private static final String ALWAYS_VALID = toIso8601Interval(SimpleDate.FIRST_CLIQ_DATE, SimpleDate.LAST_CLIQ_DATE);

    private static String getStringProperty(final JsonObject jsonObject,
                                            final String propertyName) {
        return jsonObject.get(propertyName).getAsString();
    }

    private static String toInclusiveIso8601Interval(final SimpleDate start,
                                      final SimpleDate end) {
        // The suffix is appended to the whole string, so it lands only after the end date: start S
        // and end E give S/ET23:59.
        return toIso8601Interval(start, end) + "T23:59";
    }

    private static String toIso8601Interval(final SimpleDate start,
                                      final SimpleDate end) {
        return start.toIso8601Date() + "/" + end.toIso8601Date();
    }

    private static String toJsonString(final Validity validity) {
        // Checked before the range case so an always- or never-valid value is written as its
        // sentinel, never as a range.
        if (validity.isAlwaysValid()) {
            return ALWAYS_VALID;
        }
        if (validity.isNeverValid()) {
            return NEVER_VALID;
        }
        return toInclusiveIso8601Interval(validity.getRangeStart(), validity.getRangeEnd());
    }

    private static Validity toValidity(final String validityString) {
        // Exact string comparison, so only the sentinel text, which has no time suffix, maps back
        // to ALWAYS or NEVER.
        if (validityString.equals(ALWAYS_VALID)) {
            return Validity.ALWAYS;
        }
        if (validityString.equals(NEVER_VALID)) {
            return Validity.NEVER;
        }
        // Splitting S/ET23:59 gives S and ET23:59, and both go to SimpleDate unchanged; a string
        // without a slash throws ArrayIndexOutOfBoundsException.
        final String[] startAndEndInIso8601 = validityString.split("/");
        return Validity.createRange(new SimpleDate(startAndEndInIso8601[0]), new SimpleDate(startAndEndInIso8601[1]));
    }

    @Override
    public ValidityTuple deserialize(final JsonElement json,
                                     final Type typeOfT,
                                     final JsonDeserializationContext context) {
        final JsonObject jsonObject = json.getAsJsonObject();

        // Both properties are required strings; a missing one makes get return null and
        // getAsString throw NullPointerException.
        final String programmedString = getStringProperty(jsonObject, PROPERTY_PROGRAMMED_INTERVAL);

        final String desiredString = getStringProperty(jsonObject, PROPERTY_DESIRED_INTERVAL);

        return new ValidityTuple(toValidity(programmedString), toValidity(desiredString));
    }

    @Override
    public JsonElement serialize(final ValidityTuple src,
                            final Type typeOfSrc,
                            final JsonSerializationContext context) {
        final JsonObject jsonObject = new JsonObject();

        final String programmedString = toJsonString(src.getProgrammed());

        final String desiredString = toJsonString(src.getDesired());

        jsonObject.addProperty(PROPERTY_PROGRAMMED_INTERVAL, programmedString);

        jsonObject.addProperty(PROPERTY_DESIRED_INTERVAL, desiredString);

        return jsonObject;
    }
}
