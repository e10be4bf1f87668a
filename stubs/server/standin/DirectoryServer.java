package standin;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

/**
 * Directory service (E1): GET directory/consumer/cliq/{aaCode}/{mksName} answers the entry of a
 * system the seed holds, with the URLs of the other three stand-in servers; 404 for any other.
 */
final class DirectoryServer extends Http {

    private final Data data;
    private final StandIn.Urls urls;

    DirectoryServer(final Data data, final StandIn.Urls urls) {
        super("directory");
        this.data = data;
        this.urls = urls;
    }

    @Override
    void handle(final HttpExchange exchange, final String method, final List<String> path) throws IOException {
        if (!"GET".equals(method) || !matches(path, "directory", "consumer", "cliq", "*", "*")) {
            sendEmpty(exchange, 404);
            return;
        }
        final int aaCode;
        try {
            aaCode = Integer.parseInt(path.get(3).trim());
        } catch (NumberFormatException e) {
            sendEmpty(exchange, 404);
            return;
        }
        if (data.findSystem(aaCode, path.get(4).trim()) == null) {
            sendEmpty(exchange, 404);
            return;
        }
        final JsonObject entry = new JsonObject();
        entry.addProperty("cwmUrl", urls.administration);
        entry.addProperty("enrolmentUrl", urls.enrollment);
        entry.addProperty("publicRemoteServerUrl", urls.remoteProgramming);
        entry.addProperty("remoteServerUrlPrimary", urls.remoteProgramming);
        entry.addProperty("remoteServerUrlSecondary", urls.remoteProgramming);
        sendJson(exchange, 200, entry);
    }
}
