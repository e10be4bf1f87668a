/*
 * Drives one remote-programming session between a key and the backend. init starts the session on
 * a background thread. The first successful reply either ends the state at once or supplies a
 * session id and commands that are queued for the key. Each complete reply from the key is queued
 * for the server, and the next queued command is written to the key. Once that queue is empty, all
 * collected replies go to the server in one send. The server's next reply either brings more
 * commands or, when it has none, ends the state with success; any other status code or a backend
 * exception fails it with ERROR_BACKEND.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.backend.BackendException;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.RestCallback;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpConnection;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.remoteprogramming.RpResponse;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Child state that communicates with the backend.
 * Sends messages to the backend and queues messages to the key.
 */
public class Update extends AbstractChildState implements RestCallback<RpResponse, BackendException> {

    /**
     * State name passed to fail(), with the backend endpoint and HTTP response code as arguments,
     * whenever the backend answers with an unexpected status or an exception.
     */
    public static final String ERROR_BACKEND = "Update.ERROR_BACKEND";

    public static final String TAG = "Update";

    private final Logger logger = new Logger(this, TAG);

    /**
     * Hex-encoded commands from the server still to be written to the key, one per key reply;
     * drained with poll() in communicateWithKey.
     */
    private final Queue<String> messagesToKey;

    /**
     * Hex-encoded key replies collected since the last send; the whole batch goes to the server
     * once messagesToKey is empty, and the list is cleared after send returns.
     */
    private final Queue<String> messagesToServer;

    private final RpConnection rpConnection;

    /**
     * Null until the first OK response; it doubles as the initialised flag that routes onSuccess
     * and guards handle.
     */
    private String sessionId;

    private byte[] messageFromKeyBuffer = new byte[0];

    public Update(ParentState parentState, int requestCode) {
        super(parentState, requestCode);

        messagesToKey = new LinkedList<String>();
        messagesToServer = new LinkedList<String>();
        rpConnection = RpConnectionFactory.create();
    }

    @Override
    public void init() {
        logger.debug("init()");
        startServerCommunication();
    }

    private void startServerCommunication() {
        logger.debug("Starting communication with server.");
        // Keep-alive is started before each server call here and in communicateWithServer, and
        // stopped before each write to the key.
        parentState.startKeepAlive();
        // The network call runs off the main thread; its outcome comes back through onSuccess or
        // onFailure on this object.
        ThreadUtil.runOnNonMainThread(new Runnable() {
            @Override
            public void run() {
                rpConnection.startSending(parentState.getKey(), Update.this);
            }
        });
    }

    @Override
    public void handle(byte[] message) {
        Validate.notNull(message);
        logger.debug(String.format("handle(message=[%s])", ByteUtil.toHexString(message)));
        // Messages from the key are only accepted after the session id has been set; otherwise
        // Validate throws IllegalArgumentException.
        Validate.isTrue(isInitialized());
        messageFromKeyBuffer = ArrayUtils.addAll(messageFromKeyBuffer, message);
        String messageFromKeyAsHexString = ByteUtil.toHexString(messageFromKeyBuffer);
        // Example: a reply arriving in two chunks is first logged as incomplete with only chunk
        // one buffered; the second call appends chunk two, and the joined bytes are parsed as one
        // message.
        if (CliqMessage.containsExactlyOneCompleteMessage(messageFromKeyBuffer)) {
            CliqMessage cliqMessage = CliqMessage.createGeneric(messageFromKeyBuffer);

            messageFromKeyBuffer = new byte[0];

            // Waiting messages are dropped: nothing is sent to either side, so the exchange stays
            // where it is until a further message arrives.
            if (cliqMessage.isWaitingMessage()) {
                logger.debug(String.format("Ignoring wait message... (0x%s)", messageFromKeyAsHexString));
            } else {
                messagesToServer.add(messageFromKeyAsHexString);

                // The server is contacted only once every queued command has been answered; with
                // three commands queued, three replies are collected and then sent together.
                if (messagesToKey.isEmpty()) {
                    communicateWithServer();
                } else {
                    communicateWithKey();
                }
            }
        } else {
            logger.debug(String.format("Message incomplete. Awaiting more data... (0x%s)", messageFromKeyAsHexString));
        }
    }

    private boolean isInitialized() {
        return sessionId != null;
    }

    private void communicateWithServer() {
        logger.debug(String.format("Communicating with server: %s", messagesToServer));
        parentState.startKeepAlive();
        ThreadUtil.runOnNonMainThread(new Runnable() {
            @Override
            public void run() {
                rpConnection.send(parentState.getKey(), sessionId, messagesToServer, Update.this);
                messagesToServer.clear();
            }
        });
    }

    private void communicateWithKey() {
        String message = messagesToKey.poll();
        logger.debug(String.format("Communicating with key: %s", message));
        parentState.stopKeepAlive();
        parentState.writeWithResend(ByteUtil.toByteArray(message));
    }

    @Override
    public void onSuccess(RpResponse result) {
        logger.debug(String.format("onSuccess(result=[%s])", result));

        if (isInitialized()) {
            onServerCommunicationContinued(result);
        } else {
            onServerCommunicationStarted(result);
        }
    }

    private void onServerCommunicationStarted(RpResponse result) {
        final HttpResponseCode httpResponseCode = result.getHttpResponseCode();
        // NO_CONTENT ends the state successfully with no session id and no traffic to the key.
        if (httpResponseCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        } else if (httpResponseCode == HttpResponseCode.OK) {
            sessionId = result.getSessionId();
            messagesToKey.addAll(result.getCliqCommands());
            communicateWithKey();
        } else {
            failBackend(ServerEndpoint.REMOTE, httpResponseCode);
        }
    }

    private void onServerCommunicationContinued(RpResponse result) {
        final HttpResponseCode httpResponseCode = result.getHttpResponseCode();
        if (httpResponseCode == HttpResponseCode.CREATED) {
            final byte[] kConnect = result.getKConnect();
            // kConnect is only checked for being non-empty and logged; its contents are not used
            // here.
            if (kConnect.length != 0) {
                logger.debug("Read kConnect.");
            }

            List<String> messageFromRemoteServer = result.getCliqCommands();
            if (messageFromRemoteServer.isEmpty()) {
                succeed();
            } else {
                messagesToKey.addAll(messageFromRemoteServer);
                communicateWithKey();
            }
        } else {
            failBackend(ServerEndpoint.REMOTE, httpResponseCode);
        }
    }

    @Override
    public void onFailure(BackendException result) {
        logger.debug(String.format("onFailure(error=[%s])", result));
        failBackend(result.getEndpoint(), result.getHttpResponseCode());
    }

    private void failBackend(ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode) {
        fail(ERROR_BACKEND, serverEndpoint, httpResponseCode);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        Update that = (Update) other;
        // Compares the queues, the session id and the buffer contents, but not the connection or
        // the logger.
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
                .append(messagesToKey, that.messagesToKey)
                .append(messagesToServer, that.messagesToServer)
                .append(sessionId, that.sessionId)
                .append(messageFromKeyBuffer, that.messageFromKeyBuffer)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(messagesToKey)
                .append(messagesToServer)
                .append(sessionId)
                .append(messageFromKeyBuffer)
                .toHashCode();
    }
}
