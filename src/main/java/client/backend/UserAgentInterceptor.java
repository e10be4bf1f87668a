package client.backend;

import g.f0;
import g.h0;
import g.z;

/**
 * Rebuilds every outgoing request with the User-Agent value fixed at construction.
 */
public class UserAgentInterceptor implements z {

    private final String userAgent;

    public UserAgentInterceptor(final String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public h0 intercept(final z.a chain) {
        final f0 original = chain.l();

        final f0.a builder = original.h();

        builder.a("User-Agent", userAgent);

        final f0 request = builder.b();
        return chain.a(request);
    }
}
