package client.backend.lookup;

import app.key.MksName;

import j.a0.s;

/**
 * Retrofit service for communicating with the directory service.
 */
interface DirectoryApi {

  /**
   * Responses are requested without compression, and aaCode and mksName fill the path.
   */
  @j.a0.k_2("Accept-Encoding: none")
  @j.a0.f_2("directory/consumer/cliq/{aaCode}/{mksName}")
  j.d_2<UrlEntry2> fetchEntry(@s("aaCode") int aaCode, @s("mksName") MksName mksName);
}
