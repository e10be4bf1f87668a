/*
 * Runs the server-driven programming session between the backend and the key. execute sends the
 * initial request. Each batch of CommandFrames the server returns is sent to the key one at a time
 * through the helper's command queue, and the ResponseFrames are collected. The whole list is then
 * posted back through continueConversation, whose reply carries the next batch. The loop succeeds
 * when the server answers NO_CONTENT at the start or a batch comes back empty. It fails on an
 * unexpected HTTP code, a backend error, a USB timeout or a NOT_PRESENT reply from the key.
 */
package usb.pd.update;

import static app.chain.ble.ResponseCode.NOT_PRESENT;

import android.os.Handler;

import client.backend.BackendError;
import client.backend.HttpResponseCode;
import app.remote.RpConnection;
import app.remote.RpException;
import app.remote.RpResponse;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;
import app.key.CliqKey;
import d.a.a.a.e.usb.ErrorReportingStep;
import usb.pd.update.UsbPdUpdateError.ErrorType;
import app.platform.log.Logger;
import app.function.Consumer;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

class SendCommandsStep extends ErrorReportingStep<UsbPdUpdateError, UsbPdUpdateOperation.OperationHelper> {

    @NotNull
    private final Logger logger = new Logger(this, "RemoteProgrammingStep");

    /**
     * The handler is taken from the helper once at construction, and every backend call in this
     * step is given it.
     */
    @NotNull
    private final Handler handler;

    SendCommandsStep(@NotNull final UsbPdUpdateOperation.OperationHelper helper) {
        super(helper);

        handler = helper.getHandler();
    }

    private void handleNoKey() {
        logger.warn("No key present!");
        reportError(new UsbPdUpdateError(ErrorType.NO_KEY));
    }

    private void handleBackendError(@NotNull final BackendError backendError) {
        logger.warn("Backend error! " + backendError);
        reportError(new UsbPdUpdateError(backendError));
    }

    /**
     * Wraps the HTTP code in an RpException so it surfaces as an ordinary SERVER error through
     * handleBackendError.
     */
    private void handleUnexpectedResponse(@NotNull final HttpResponseCode responseCode) {
        final RpException exception = new RpException("Unexpected response code.", responseCode);
        handleBackendError(new BackendError("Update failed.", exception));
    }

    private void onInitialResponse(@NotNull final CliqKey deviceConfig,
                                   @NotNull final RpResponse response) {
        final HttpResponseCode responseCode = response.getHttpResponseCode();

        // NO_CONTENT on the first request means the server has nothing to send, so the step
        // succeeds without touching the key. OK opens a session whose id is reused on every later
        // round.
        if (responseCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        } else if (responseCode == HttpResponseCode.OK) {
            final String sessionId = response.getSessionId();

            sendAllCommands(deviceConfig, sessionId, response.getCliqCommands());
        } else {
            handleUnexpectedResponse(responseCode);
        }
    }

    private void sendInitialRequest(@NotNull final CliqKey deviceConfig,
                                    @NotNull final Consumer<RpResponse> onResponse,
                                    @NotNull final Consumer<BackendError> onError) {
        final String key = operation.getKeyName();
        final UsbPdUpdateOperation.OperationHelper operation = this.operation;

        if (key == null) {
            operation.getApi().startProgramming(handler, deviceConfig, onResponse, onError);
        } else {
            operation.getApi().startProgrammingWithUrl(handler, deviceConfig, key, onResponse, onError);
        }
    }

    private void onCreatedResponse(@NotNull final CliqKey deviceConfig,
                                   @NotNull final String sessionId,
                                   @NotNull final RpResponse response) {
        final HttpResponseCode responseCode = response.getHttpResponseCode();

        // Follow-up rounds expect CREATED rather than OK; any other code, including OK, ends the
        // step with an error.
        if (responseCode == HttpResponseCode.CREATED) {
            sendAllCommands(deviceConfig, sessionId, response.getCliqCommands());
        } else {
            handleUnexpectedResponse(responseCode);
        }
    }

    private void sendAllCommands(@NotNull final CliqKey deviceConfig,
                                 @NotNull final String sessionId,
                                 @NotNull final Collection<CommandFrame> commands) {
        // Each batch gets a fresh queue copy to consume and a fresh response list sized to the
        // batch, so responses from an earlier round are never resent.
        sendNextCommand(deviceConfig, sessionId,
                new LinkedList<>(commands), new ArrayList<>(commands.size()));
    }

    private void sendResponses(@NotNull final CliqKey deviceConfig,
                               @NotNull final String sessionId,
                               @NotNull final Collection<ResponseFrame> responses,
                               @NotNull final Consumer<RpResponse> onResponse,
                               @NotNull final Consumer<BackendError> onError) {
        final String urlBarText = operation.getKeyName();
        final RpConnection api = operation.getApi();

        // As in the initial request, a non-null key name selects the URL variant of the call.
        if (urlBarText == null) {
            api.continueConversation(handler, deviceConfig, sessionId, responses, onResponse, onError);
        } else {
            api.continueConversationWithUrl(handler, deviceConfig, sessionId, responses, urlBarText,
                    onResponse, onError);
        }
    }

    private void sendNextCommand(@NotNull final CliqKey deviceConfig,
                                 @NotNull final String sessionId,
                                 @NotNull final Queue<CommandFrame> commands,
                                 @NotNull final List<ResponseFrame> responses) {
        // Stops the sequence as soon as the operation reports it is done, so no further commands
        // are queued after it has ended.
        if (operation.isDone()) {
            return;
        }

        final CommandFrame command = commands.poll();

        if (command == null) {
            // An empty response list here means the batch itself was empty, since every sent
            // command either adds one response or ends the step. For example, a CREATED reply with
            // zero commands finishes the session, while three commands answered by the key lead to
            // three responses being posted.
            if (responses.isEmpty()) {
                succeed();
            } else {
                sendResponsesToServer(deviceConfig, sessionId, responses);
            }
        } else {
            logger.debug(String.format("Sending command to key... %s", command));

            // The next command is queued only from this command's response callback, so at most
            // one command of the batch is outstanding at a time.
            operation.enqueueCommand(command, response -> onCommandResponse(responses,
                    deviceConfig, sessionId, commands, response), () -> handleTimeout());
        }
    }

    private void onCommandResponse(@NotNull final List<ResponseFrame> responses,
                                   @NotNull final CliqKey deviceConfig,
                                   @NotNull final String sessionId,
                                   @NotNull final Queue<CommandFrame> commands,
                                   @NotNull final ResponseFrame response) {
        // A NOT_PRESENT reply ends the step with NO_KEY; the rest of the batch is not sent and
        // nothing is posted to the server.
        if (response.getResponse() == NOT_PRESENT) {
            handleNoKey();
        } else {
            responses.add(response);
            sendNextCommand(deviceConfig, sessionId, commands, responses);
        }
    }

    private void handleTimeout() {
        logger.warn("USB timeout!");
        reportError(new UsbPdUpdateError(ErrorType.USB_TIMEOUT));
    }

    private void sendResponsesToServer(@NotNull final CliqKey deviceConfig,
                                       @NotNull final String sessionId,
                                       @NotNull final Collection<ResponseFrame> responses) {
        // Skips posting if the operation has ended while the last command was in flight.
        if (operation.isDone()) {
            return;
        }

        logger.debug(String.format(Locale.ROOT, "Sending %d response(s) to server...", responses.size()));
        sendResponses(deviceConfig, sessionId, responses,
                response -> onCreatedResponse(deviceConfig, sessionId, response),
                error -> handleBackendError(error));
    }

    @Override
    protected void execute() {
        logger.debug("Initiating update...");

        final CliqKey deviceConfig = operation.getConfig();

        if (deviceConfig == null) {
            // Without a key config, no session is started at all.
            handleNoKey();
        } else {
            sendInitialRequest(deviceConfig,
                    response -> onInitialResponse(deviceConfig, response),
                    error -> handleBackendError(error));
        }
    }
}
