/*
 * Exposes a response frame's text, but only when the frame reports EXECUTED.
 */
package app.chain.ble;

public final class ExecutedResponse {
    private final ResponseFrame response;

    private ExecutedResponse(ResponseFrame response) {
        this.response = response;
    }

    /**
     * Returns null for any other response code.
     */
    public static ExecutedResponse fromIfExecuted(ResponseFrame frame) {
        if (frame.getResponse() == ResponseCode.EXECUTED) {
            return new ExecutedResponse(frame);
        } else {
            return null;
        }
    }

    /**
     * Reads payload bytes 0–9 as ASCII, and trim strips padding at either end, such as spaces or
     * zero bytes.
     */
    public String getText() {
        return response.readString(0,10).trim();
    }
}
