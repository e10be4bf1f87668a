/*
 * OkHttp interceptor that sends every outgoing request with the one User-Agent value given at
 * construction.
 */
package client.backend;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

public class UserAgentInterceptor implements Interceptor {

    private final String userAgent;

    public UserAgentInterceptor(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public Response intercept(final Interceptor.Chain chain) throws IOException {
        final Request original = chain.request();

        final Request.Builder builder = original.newBuilder();

        // header() replaces any User-Agent already on the request instead of adding a second one;
        // the original request is left as is.
        builder.header("User-Agent", userAgent);

        final Request request = builder.build();
        return chain.proceed(request);
    }
}
