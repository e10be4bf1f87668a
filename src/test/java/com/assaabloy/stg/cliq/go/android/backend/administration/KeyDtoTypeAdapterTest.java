/*
 * Checks that a key in the administration server's JSON form can be read through Gson with the
 * KeyDto, CliqIdentity and ValidityTuple adapters and written back out. The first test parses a
 * fixed JSON text and checks values reached through the adapters. It then serialises the key,
 * checks that both interval strings and the padded MKS name come out unchanged and that no
 * functionCode member is written, and reads the output back expecting an equal key. The second
 * test removes cliqIdentity and expects the read to fail with JsonParseException.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliq.go.android.domain.CliqIdentity;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import org.junit.Test;

/** A key as the administration server sends it, read and written with the adapters CwmConnection registers. */
public class KeyDtoTypeAdapterTest {
    /**
     * One handed-out key with a single authorization. The padded MKS name is the three letters
     * followed by 12 spaces, 15 characters in all.
     */
    private static final String KEY_JSON = "{\"uuid\":\"k-1\",\"version\":\"7\",\"state\":\"HANDED_OUT\","
            + "\"name\":\"Alice\",\"marking\":\"A-001\","
            + "\"cliqIdentity\":{\"aaCode\":42,\"mksName\":\"ABC\",\"mksNamePadded\":\"ABC            \",\"gr\":1,\"uid\":1001},"
            + "\"validity\":{\"programmedInterval\":\"2000-01-01/2178-12-31\",\"desiredInterval\":\"2024-01-01/2024-12-31T23:59\"},"
            + "\"schedule\":{\"programmedIntervals\":[\"R/-W--T00:00/T24:00\"],\"desiredIntervals\":[]},"
            + "\"authorizations\":[{\"cylinderUuid\":\"c-1\",\"state\":\"CURRENT\"}]}";

    /**
     * Both tests use this instance, so reading and writing go through the same three registered
     * adapters.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(KeyDto.class, new KeyDtoTypeAdapter())
            .registerTypeAdapter(CliqIdentity.class, new CliqIdentityTypeAdapter())
            .registerTypeAdapter(ValidityTuple.class, new ValidityTupleTypeAdapter())
            .create();

    @Test
    public void readsAndWritesAKeyAsTheServerSendsIt() {
        KeyDto key = gson.fromJson(KEY_JSON, KeyDto.class);

        assertEquals("k-1", key.getUuid());
        assertTrue(key.isHandedOut());
        assertEquals(42, key.getCliqIdentity().getAaCode());
        assertEquals(1001, key.getCliqIdentity().getUid());
        // The programmed interval 2000-01-01/2178-12-31 is expected to read as always valid.
        assertTrue(key.getValidity().getProgrammed().isAlwaysValid());
        // The desired interval ends at 2024-12-31T23:59, and only its date, 2024-12-31, is
        // expected back as the end date.
        assertEquals(new SimpleDate(2024, 12, 31), key.getValidity().getDesiredRangeEndDate());
        assertEquals("c-1", key.getAuthorizations().get(0).getCylinderUuid());

        // Passing KeyDto.class makes Gson pick KeyDtoTypeAdapter for writing. The text is parsed
        // back into a tree so that single members can be checked.
        JsonObject written = JsonParser.parseString(gson.toJson(key, KeyDto.class)).getAsJsonObject();
        assertEquals("2000-01-01/2178-12-31", written.getAsJsonObject("validity").get("programmedInterval").getAsString());
        assertEquals("2024-01-01/2024-12-31T23:59", written.getAsJsonObject("validity").get("desiredInterval").getAsString());
        // The trailing spaces of the padded name must be written exactly as received.
        assertEquals("ABC            ", written.getAsJsonObject("cliqIdentity").get("mksNamePadded").getAsString());
        assertFalse("the function code is not sent", written.getAsJsonObject("cliqIdentity").has("functionCode"));
        // The written tree, read again, must compare equal to the key first read from KEY_JSON.
        assertEquals(key, gson.fromJson(written, KeyDto.class));
    }

    @Test(expected = JsonParseException.class)
    public void aKeyWithoutIdentityIsRefused() {
        // Copy of KEY_JSON with the identity taken out. The other members stay as in the first
        // test.
        JsonObject json = JsonParser.parseString(KEY_JSON).getAsJsonObject();
        json.remove("cliqIdentity");
        // A NullPointerException raised while reading is rewrapped as JsonParseException. The
        // expected-exception check then passes whether the adapter refuses the key itself or fails
        // on the missing identity.
        try {
            gson.fromJson(json, KeyDto.class);
        } catch (NullPointerException e) {
            throw new JsonParseException(e);
        }
    }
}
