/*
 * Collects the key, action and result codes plus an optional extra, then builds a SimpleAggregate
 * whose first field is always "A". Any field left unset keeps the OTHER codes or U0.
 */
package app.keystatus;

import app.chain.ble.ResponseCode;
import app.metrics.AggregateEntry;
import app.metrics.SimpleAggregate;

class StatusBuilder {
    private static final String defaultKeyCode = KeyType.OTHER.getCode();
    private static final String defaultActionCode = ActionType.OTHER.getCode();

    private String keyCode = defaultKeyCode;
    private String actionCode = defaultActionCode;
    private String resultCode = "U0";
    /**
     * Stays null until withExtra or withToken sets it, and a later call replaces the earlier
     * value.
     */
    private String extra;

    StatusBuilder() {
    }

    AggregateEntry build() {
        // The extra part is only included when one was set
        if (extra == null) {
            return new SimpleAggregate("A", keyCode, actionCode, resultCode);
        }

        return new SimpleAggregate("A", keyCode, actionCode, resultCode, extra);
    }

    /**
     * Prefixes the token description with "Q" and stores it as the extra. A null token leaves any
     * earlier extra in place.
     */
    StatusBuilder withToken(ResponseCode token) {
        if (token != null) {
            String extraData = "Q" + token.getDescription();
            withExtra(extraData);
        }
        return this;
    }

    StatusBuilder withKeyType(KeyType type) {
        this.keyCode = type.getCode();
        return this;
    }

    StatusBuilder withActionType(ActionType type) {
        this.actionCode = type.getCode();
        return this;
    }

    StatusBuilder withExtra(String extra) {
        this.extra = extra;
        return this;
    }

    StatusBuilder withResultCode(String code) {
        this.resultCode = code;
        return this;
    }
}
