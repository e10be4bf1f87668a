/*
 * Converts KeyDto objects to and from their JSON form for Gson. Five plain string attributes are
 * read and written directly, the identity and the validity tuple go to their own type adapters
 * together with the caller's context, and schedule and authorizations pass through a private plain
 * Gson instance. Deserialization expects every attribute to be present and non-null; a missing one
 * makes get return null and the next call throw.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;

import app.key.CliqIdentity;
import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

class KeyDtoTypeAdapter implements JsonSerializer<KeyDto>, JsonDeserializer<KeyDto> {
    private static final String ATTRIBUTE_AUTHORIZATIONS = "authorizations";
    private static final String ATTRIBUTE_CLIQ_IDENTITY = "cliqIdentity";
    private static final String ATTRIBUTE_MARKING = "marking";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_SCHEDULE = "schedule";
    private static final String ATTRIBUTE_STATE = "state";
    private static final String ATTRIBUTE_UUID = "uuid";
    private static final String ATTRIBUTE_VALIDITY = "validity";
    private static final String ATTRIBUTE_VERSION = "version";
    /**
     * The anonymous TypeToken subclass keeps the List element type at runtime, so Gson builds
     * LoalEntryDto elements rather than generic maps.
     */
    private static final Type LOAL_ENTRY_DTOS_TYPE = new TypeToken<List<LoalEntryDto>>() {
    }.getType();
    private final CliqIdentityTypeAdapter cliqIdentityTypeAdapter = new CliqIdentityTypeAdapter();
    private final ValidityTupleTypeAdapter validityTupleTypeAdapter = new ValidityTupleTypeAdapter();
    /**
     * A fresh Gson with no registered adapters, so schedules and authorizations use default
     * reflection, not any adapters on the Gson that invoked this one.
     */
    private final Gson gson = new Gson();

    private JsonElement cliqIdentityToJson(final CliqIdentity cliqIdentity, final JsonSerializationContext context) {
        return cliqIdentityTypeAdapter.serialize(cliqIdentity, CliqIdentity.class, context);
    }

    private CliqIdentity jsonToCliqIdentity(final JsonObject jsonObject, final String attributeName, final JsonDeserializationContext context) {
        // The attribute is passed as found, possibly null; what happens to a missing identity
        // depends on the identity adapter.
        return cliqIdentityTypeAdapter.deserialize(jsonObject.get(attributeName), CliqIdentity.class, context);
    }

    private List<LoalEntryDto> jsonToLoalEntryDtos(final JsonObject jsonObject, final String attributeName) {
        final JsonElement json = jsonObject.get(attributeName);
        // A missing attribute throws NullPointerException, and an object or primitive in its place
        // makes getAsJsonArray throw IllegalStateException.
        return gson.fromJson(json.getAsJsonArray(), LOAL_ENTRY_DTOS_TYPE);
    }

    private ScheduleDto jsonToScheduleDto(final JsonObject jsonObject, final String attributeName) {
        return gson.fromJson(jsonObject.get(attributeName).getAsJsonObject(), ScheduleDto.class);
    }

    private static String jsonToString(final JsonObject jsonObject, final String attributeName) {
        // Needs a non-null primitive: a missing attribute throws NullPointerException and a JSON
        // null throws UnsupportedOperationException, while a number comes back as its text.
        return jsonObject.get(attributeName).getAsString();
    }

    private ValidityTuple jsonToValidityTuple(final JsonObject jsonObject, final String attributeName, final JsonDeserializationContext context) {
        return validityTupleTypeAdapter.deserialize(jsonObject.get(attributeName), ValidityTuple.class, context);
    }

    private JsonElement loalEntryDtosToJson(final List<LoalEntryDto> authorizations) {
        // A null list becomes JsonNull rather than an empty array.
        return gson.toJsonTree(authorizations);
    }

    private JsonElement scheduleDtoToJson(final ScheduleDto schedule) {
        return gson.toJsonTree(schedule);
    }

    private JsonElement validityTupleToJson(final ValidityTuple validity, final JsonSerializationContext context) {
        return validityTupleTypeAdapter.serialize(validity, ValidityTuple.class, context);
    }

    @Override
    public KeyDto deserialize(final JsonElement json,
                              final Type typeOfT,
                              final JsonDeserializationContext context) {
        // Throws IllegalStateException if the element is not a JSON object.
        final JsonObject jsonObject = json.getAsJsonObject();

        // Attributes are looked up by name, so their order in the input does not matter.
        final String uuid = jsonToString(jsonObject, ATTRIBUTE_UUID);

        final String version = jsonToString(jsonObject, ATTRIBUTE_VERSION);

        final String state = jsonToString(jsonObject, ATTRIBUTE_STATE);

        final String name = jsonToString(jsonObject, ATTRIBUTE_NAME);

        final String marking = jsonToString(jsonObject, ATTRIBUTE_MARKING);

        // The nested adapters receive this call's context, so they can delegate further through
        // the same Gson.
        final CliqIdentity cliqIdentity = jsonToCliqIdentity(jsonObject, ATTRIBUTE_CLIQ_IDENTITY, context);

        final ValidityTuple validity = jsonToValidityTuple(jsonObject, ATTRIBUTE_VALIDITY, context);

        final ScheduleDto schedule = jsonToScheduleDto(jsonObject, ATTRIBUTE_SCHEDULE);

        final List<LoalEntryDto> authorizations = jsonToLoalEntryDtos(jsonObject, ATTRIBUTE_AUTHORIZATIONS);

        return new KeyDto(
                uuid,
                version,
                state,
                name,
                marking,
                cliqIdentity,
                validity,
                schedule,
                authorizations
        );
    }

    @Override
    public JsonElement serialize(final KeyDto key,
                            final Type typeOfSrc,
                            final JsonSerializationContext context) {
        // JsonObject keeps insertion order, so the output lists attributes in the order they are
        // added below.
        final JsonObject jsonObject = new JsonObject();

        // addProperty writes JsonNull for a null string, so a KeyDto with missing string fields
        // still serializes without error.
        jsonObject.addProperty(ATTRIBUTE_UUID, key.getUuid());

        jsonObject.addProperty(ATTRIBUTE_VERSION, key.getVersion());

        jsonObject.addProperty(ATTRIBUTE_STATE, key.getState());

        jsonObject.addProperty(ATTRIBUTE_NAME, key.getName());

        jsonObject.addProperty(ATTRIBUTE_MARKING, key.getMarking());

        jsonObject.add(ATTRIBUTE_CLIQ_IDENTITY, cliqIdentityToJson(key.getCliqIdentity(), context));

        jsonObject.add(ATTRIBUTE_VALIDITY, validityTupleToJson(key.getValidity(), context));

        jsonObject.add(ATTRIBUTE_SCHEDULE, scheduleDtoToJson(key.getSchedule()));

        jsonObject.add(ATTRIBUTE_AUTHORIZATIONS, loalEntryDtosToJson(key.getAuthorizations()));

        return jsonObject;
    }
}
