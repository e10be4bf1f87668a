package app.remote;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Deserializes a RpDiscovery object from JSON.
 */
class RpDiscoveryDeserializer implements JsonDeserializer<RpDiscovery> {

  private static int getIntField(JsonObject jsonObject, String fieldName) {
    JsonElement json = jsonObject.get(fieldName);
    return json.getAsInt();
  }

  /**
   * Reads the min/max API versions from the JSON object.
   *
   * @param json the JSON data being deserialized
   * @param typeOfT the type of the Object to deserialize to
   * @param context the json deserialization context
   * @return A new RpDiscovery object.
   */
  @Override
  public RpDiscovery deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
    // Both values are passed through as read. Nothing checks that minApiVersion is at most
    // maxApiVersion.
    JsonObject jsonObject = json.getAsJsonObject();
    int minApiVersion = getIntField(jsonObject, "minApiVersion");
    int maxApiVersion = getIntField(jsonObject, "maxApiVersion");
    return new RpDiscovery(minApiVersion, maxApiVersion);
  }
}
