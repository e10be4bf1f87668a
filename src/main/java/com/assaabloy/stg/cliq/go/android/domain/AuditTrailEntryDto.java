/*
 * Serializable record of one audit trail event, with its fields mapped by Gson name, so a JSON
 * entry with keys such as date and event fills them directly. Values stay plain strings, and
 * isOpenEvent and isSuccessful compare them against the constants. Equality, hash code and text
 * form all cover the same six fields.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class AuditTrailEntryDto implements Serializable {

    /**
     * Expected values of the type, event and result fields; TYPE_UNKNOWN and EVENT_UNKNOWN hold
     * the same text.
     */
    static final String TYPE_NORMAL = "NORMAL";
    static final String TYPE_UNKNOWN = "UNKNOWN";
    static final String EVENT_BLOCK_KEY = "BLOCK_KEY";
    static final String EVENT_UNBLOCK_KEY = "UNBLOCK_KEY";
    static final String EVENT_OPEN = "OPEN";
    static final String EVENT_UNKNOWN = "UNKNOWN";
    static final String RESULT_SUCCESS = "SUCCESSFUL";
    static final String RESULT_FAILURE = "FAILURE";

    /**
     * Changing this makes previously serialized entries fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 3853592751423389042L;

    @SerializedName("date")
    private String date;

    @SerializedName("type")
    private String type;

    @SerializedName("cylinderUuid")
    private String cylinderUuid;

    @SerializedName("keyUuid")
    private String keyUuid;

    @SerializedName("event")
    private String event;

    @SerializedName("result")
    private String result;

    /**
     * The no-argument constructor leaves every field null until setters or deserialization fill
     * them.
     */
    public AuditTrailEntryDto() {}

    AuditTrailEntryDto(
            String aDate, String aType, String aCylinderUuid, String aKeyUuid,
            String aEvent, String aResult) {

        date = aDate;
        type = aType;
        cylinderUuid = aCylinderUuid;
        keyUuid = aKeyUuid;
        event = aEvent;
        result = aResult;
    }

    @Override
    public boolean equals(Object o) {
        // Using getClass rather than instanceof means a subclass instance is never equal to this
        // class.
        boolean result;

        if (this == o) {
            result = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            result = false;
        } else {
            AuditTrailEntryDto fellow = (AuditTrailEntryDto)o;
            // The qualified this.result is needed because the local result shadows the field; all
            // six fields compare null-safely, so two entries with the same null fields are equal.
            result =
                new EqualsBuilder()
                        .append(date, fellow.date)
                        .append(type, fellow.type)
                        .append(cylinderUuid, fellow.cylinderUuid)
                        .append(keyUuid, fellow.keyUuid)
                        .append(event, fellow.event)
                        .append(this.result, fellow.result)
                        .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields as equals, so equal entries get equal codes; because setters
        // change these fields, an entry modified while it sits in a hash set or serves as a map
        // key can no longer be found.
        return
            new HashCodeBuilder(5, 43)
                .append(date)
                .append(type)
                .append(cylinderUuid)
                .append(keyUuid)
                .append(event)
                .append(result)
                .toHashCode();
    }

    @Override
    public String toString() {
        return
            new ToStringBuilder(this)
                .append("date", date)
                .append("type", type)
                .append("cylinderUuid", cylinderUuid)
                .append("keyUuid", keyUuid)
                .append("event", event)
                .append("result", result)
                .toString();
    }

    public boolean isOpenEvent() {
        // Calling equals on the constant makes a null event give false rather than throwing.
        return EVENT_OPEN.equals(event);
    }

    public boolean isSuccessful() {
        // A null result, or FAILURE, counts as not successful.
        return RESULT_SUCCESS.equals(result);
    }

    public String getDate() {
        return date;
    }

    public void setDate(String newDate) {
        date = newDate;
    }

    public String getType() {
        return type;
    }

    public void setType(String newType) {
        type = newType;
    }

    public String getCylinderUuid() {
        return cylinderUuid;
    }

    public void setCylinderUuid(String newCylinderUuid) {
        cylinderUuid = newCylinderUuid;
    }

    public String getKeyUuid() {
        return keyUuid;
    }

    public void setKeyUuid(String newKeyUuid) {
        keyUuid = newKeyUuid;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String newEvent) {
        event = newEvent;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String newResult) {
        result = newResult;
    }
}
