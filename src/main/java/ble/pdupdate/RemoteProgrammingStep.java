/*
 * Runs a server-driven programming conversation. It starts a session, writes each command frame
 * the server returns to the key over BLE in order, collects the response frames, sends them back,
 * and repeats until a round brings no commands. Every server call picks the plain or URL variant
 * depending on whether the helper holds a key string. The command queue and response list for each
 * round travel through the callbacks, and each callback first checks context.isDone, so nothing
 * more is sent once the step has ended. Backend errors, unexpected HTTP codes and BLE timeouts
 * each end the step with a PdUpdateError.
 */
package ble.pdupdate;

import android.os.Handler;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;
import app.function.Consumer;
import app.key.CliqKey;
import app.platform.log.Logger;
import app.remote.RpConnection;
import app.remote.RpException;
import app.remote.RpResponse;
import ble.pdupdate.PdUpdateOperation.OperationHelper;
import client.backend.BackendError;
import client.backend.HttpResponseCode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

class RemoteProgrammingStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger11 = new Logger(this, "RemoteProgrammingStep");

    /**
     * Taken from the helper at construction and passed to every RpConnection call.
     */
    private final Handler handler;

    RemoteProgrammingStep(OperationHelper operationHelper) {
        super(operationHelper);
        this.handler = operationHelper.getHandler();
    }

    private void onTimeout() {
        logger11.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    private void onBackendError(BackendError backendError) {
        logger11.warn("Backend error! " + backendError);
        reportError(new PdUpdateError(backendError));
    }

    /**
     * Wraps an unexpected HTTP code in a BackendError, so it reaches the caller as a SERVER error.
     */
    private void onUnexpectedResponse(HttpResponseCode responseCode) {
        onBackendError(new BackendError("Update failed.",
                new RpException("Unexpected response code.",
                        responseCode)));
    }

    /**
     * Reply to the start request: NO_CONTENT means nothing is pending, so the step succeeds at
     * once; OK opens a session whose id is kept for all later rounds; anything else fails.
     */
    private void onKeyResponse(CliqKey key, RpResponse response) {
        HttpResponseCode httpResponseCode = response.getHttpResponseCode();
        if (httpResponseCode == HttpResponseCode.NO_CONTENT) {
            succeed();
        } else if (httpResponseCode == HttpResponseCode.OK) {
            sendCommands(key, response.getSessionId(),
                    response.getCliqCommands());
        } else {
            onUnexpectedResponse(httpResponseCode);
        }
    }

    @SuppressWarnings("ConstantConditions")
    private void sendUpdate(CliqKey key, Consumer<RpResponse> onSuccess, Consumer<BackendError> onFailure) {
        String loadedFileUrl = context.getKey();
        RpConnection device = context.getDevice();
        if (loadedFileUrl == null) {
            device.startProgramming(handler, key, onSuccess, onFailure);
        } else {
            device.startProgrammingWithUrl(handler, key, loadedFileUrl, onSuccess, onFailure);
        }
    }

    /**
     * Reply to a round of responses: only CREATED continues, with the same session id. E.g.
     * CREATED with an empty command list makes sendNextCommand find no command and no responses,
     * so the step succeeds.
     */
    private void onCreateResponse(CliqKey key, String sessionId, RpResponse response) {
        HttpResponseCode httpResponseCode = response.getHttpResponseCode();
        if (httpResponseCode == HttpResponseCode.CREATED) {
            sendCommands(key, sessionId, response.getCliqCommands());
        } else {
            onUnexpectedResponse(httpResponseCode);
        }
    }

    /**
     * Copies the commands into a queue drained by poll and starts an empty response list sized for
     * one response per command, so no responses carry over from an earlier round.
     */
    private void sendCommands(CliqKey key, String sessionId, Collection<CommandFrame> commands) {
        sendNextCommand(key, sessionId,
                new LinkedList<>(commands),
                new ArrayList<>(commands.size()));
    }

    @SuppressWarnings("ConstantConditions")
    private void sendResponses(CliqKey key, String sessionId, Collection<ResponseFrame> response1,
                               Consumer<RpResponse> onSuccess,
                               Consumer<BackendError> onFailure) {
        String loadedFileUrl = context.getKey();
        RpConnection device = context.getDevice();
        Handler handler = this.handler;
        // The URL variant is chosen when the helper holds a key string, matching sendUpdate.
        if (loadedFileUrl == null) {
            device.continueConversation(handler, key, sessionId, response1, onSuccess, onFailure);
        } else {
            device.continueConversationWithUrl(handler, key, sessionId, response1,
                    loadedFileUrl, onSuccess, onFailure);
        }
    }

    /**
     * Recursion runs through the BLE write callback, so only one command is in flight and each
     * response is appended before the next poll. E.g. with two commands: write A, add its frame,
     * write B, add its frame, the queue is empty, send both frames to the server.
     */
    private void sendNextCommand(CliqKey key, String sessionId, Queue<CommandFrame> commands,
                                 List<ResponseFrame> responses) {
        // Returns silently once the step has ended, for example after a timeout, so late callbacks
        // send nothing.
        if (context.isDone()) {
            return;
        }

        CommandFrame command = commands.poll();

        if (command == null) {
            // No commands and no responses means the server sent an empty round, which ends the
            // conversation successfully.
            if (responses.isEmpty()) {
                succeed();
            } else {
                sendResponsesToServer(key, sessionId, responses);
            }
        } else {
            logger11.debug(String.format("Sending command to key... %s", command));
            // A timeout on any write reports BLE_TIMEOUT, and the frames collected so far are not
            // sent.
            context.scheduleWrite(command,
                    frame -> onCommandResponse(responses, key, sessionId, commands, frame),
                    this::onTimeout);
        }
    }

    private void onCommandResponse(List<ResponseFrame> responses, CliqKey key, String sessionId,
                                   Queue<CommandFrame> commands, ResponseFrame responseFrame) {
        responses.add(responseFrame);
        sendNextCommand(key, sessionId, commands, responses);
    }

    private void sendResponsesToServer(CliqKey key, String sessionId,
                                       Collection<ResponseFrame> responses) {

        // Same guard as sendNextCommand, because this is reached from a BLE callback.
        if (context.isDone()) {
            return;
        }

        logger11.debug(String.format(Locale.ROOT, "Sending %d response(s) to server...", responses.size()));
        // The server's reply goes to onCreateResponse, which starts the next round.
        sendResponses(key, sessionId, responses,
                serverResponse -> onCreateResponse(key, sessionId, serverResponse),
                this::onBackendError);
    }

    @Override
    protected void execute() {
        logger11.debug("Initiating update...");
        CliqKey key = context.getCharacteristic();
        // Without a key no server call is made, and NO_KEY is reported.
        if (key == null) {
            reportError(new PdUpdateError(PdUpdateError.ErrorType.NO_KEY));
        } else {
            sendUpdate(key, response -> onKeyResponse(key, response), this::onBackendError);
        }
    }
}
