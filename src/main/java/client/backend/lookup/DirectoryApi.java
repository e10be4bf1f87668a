/*
 * Declares the single directory lookup call, a GET that fills the aaCode and mksName path segments
 * and asks for no content encoding.
 */
package client.backend.lookup;

import app.key.MksName;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Path;

/**
 * Retrofit service for communicating with the directory service.
 */
interface DirectoryApi {

  @Headers("Accept-Encoding: none")
  @GET("directory/consumer/cliq/{aaCode}/{mksName}")
  Call<UrlEntry> fetchEntry(@Path("aaCode") int aaCode, @Path("mksName") MksName mksName);
}
