/*
 * One-letter operation codes; OTHER's "X" is the default operation in both error builders.
 */
package com.assaabloy.stg.cliq.go.android

enum class CliqErrorOperation(val code: String) {
    CONNECTIVITY("C"),
    UPDATE("U"),
    FW_UPGRADE("F"),
    ONLINE_OPEN("O"),
    ACTIVATE("A"),
    DEACTIVATE("D"),
    CHANGE_PIN("P"),
    ACTIVATE_WITH_ONLINE_OPEN("Q"),
    OTHER("X")
}
