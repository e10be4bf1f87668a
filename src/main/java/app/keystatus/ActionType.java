/*
 * Enumerates the operation a status entry reports, each with a one-letter code that StatusBuilder
 * writes into the action part of the aggregate.
 */
package app.keystatus;

enum ActionType {

    CONNECTIVITY("C"),
    UPDATE("U"),
    FW_UPGRADE("F"),

    ONLINE_OPEN("O"),
    ACTIVATE("A"),
    DEACTIVATE("D"),
    CHANGE_PIN("P"),
    ACTIVATE_WITH_ONLINE_OPEN("Q"),

    OTHER("X");

    private final String code;

    private ActionType(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }
}
