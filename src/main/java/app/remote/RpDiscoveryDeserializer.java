package app.remote;

import d.b.d.o;

import java.lang.reflect.Type;

/**
 * Deserializes a RpDiscovery object from JSON.
 */
class RpDiscoveryDeserializer implements d.b.d.k_2<RpDiscovery> {

  private static int getIntField(o jsonObject, String fieldName) {
    d.b.d.l json = jsonObject.x(fieldName);
    return json.g();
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
  public RpDiscovery deserialize(d.b.d.l json, Type typeOfT, d.b.d.j_2 context) {
    // Both values are passed through as read. Nothing checks that minApiVersion is at most
    // maxApiVersion.
    o jsonObject = json.j();
    int minApiVersion = getIntField(jsonObject, "minApiVersion");
    int maxApiVersion = getIntField(jsonObject, "maxApiVersion");
    return new RpDiscovery(minApiVersion, maxApiVersion);
  }
}
