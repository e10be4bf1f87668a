/*
 * Holds one access-log record as mapped by Gson, with each field kept as a string under its
 * SerializedName. equals and hashCode cover all six fields. isOpenEvent and isSuccessful compare
 * event and result against the string constants, so a null or unexpected value simply yields
 * false. The class is Serializable, with a fixed serialVersionUID.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public class AccessLogEntryDto implements Serializable {

    /**
     * Wire values for the event field; isOpenEvent compares against EVENT_OPEN.
     */
    static final String EVENT_OPEN = "OPEN";
    static final String EVENT_BLOCK_KEY = "BLOCK_KEY";
    static final String EVENT_UNBLOCK_KEY = "UNBLOCK_KEY";
    static final String EVENT_UNKNOWN = "UNKNOWN";

    /**
     * The success value is spelled SUCCESSFUL, and isSuccessful matches only that exact text.
     */
    static final String RESULT_FAILURE = "FAILURE";
    static final String RESULT_SUCCESS = "SUCCESSFUL";
    static final String TYPE_NORMAL = "NORMAL";

    /**
     * TYPE_UNKNOWN has the same text as EVENT_UNKNOWN; they are told apart only by the field that
     * holds them.
     */
    static final String TYPE_UNKNOWN = "UNKNOWN";

    /**
     * Fixed explicitly, so Java serialization does not derive a version from the class structure,
     * which would change with unrelated edits.
     */
    private static final long serialVersionUID = 3853592751423389042L;

    /**
     * The date is kept as the raw string. Nothing here parses it, so equality compares text, not
     * instants.
     */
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
     * Leaves every field null; Gson can create the object through it and then fill the fields by
     * reflection.
     */
    public AccessLogEntryDto() {
    }

    /**
     * Takes the fields in declaration order and does no checks, so nulls are accepted.
     */
    AccessLogEntryDto(
            String date,
            String type,
            String cylinderUuid,
            String keyUuid,
            String event,
            String result) {

        this.date = date;
        this.type = type;
        this.cylinderUuid = cylinderUuid;
        this.keyUuid = keyUuid;
        this.event = event;
        this.result = result;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }

        // Compares getClass rather than using instanceof, so a subclass instance never equals a
        // base instance and equals stays symmetric.
        if (obj == null || getClass() != obj.getClass()) {

            return false;
        }

        AccessLogEntryDto other = (AccessLogEntryDto) obj;

        // EqualsBuilder compares the fields null-safely; two entries whose fields are all null are
        // equal.
        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.date, other.date);
        eb.append(this.type, other.type);
        eb.append(this.cylinderUuid, other.cylinderUuid);
        eb.append(this.keyUuid, other.keyUuid);
        eb.append(this.event, other.event);
        eb.append(this.result, other.result);
        return eb.isEquals();
    }

    public String getCylinderUuid() {
        return cylinderUuid;
    }

    public String getDate() {
        return date;
    }

    public String getEvent() {
        return event;
    }

    public String getKeyUuid() {
        return keyUuid;
    }

    public String getResult() {
        return result;
    }

    public String getType() {
        return type;
    }

    @Override
    public int hashCode() {

        // Uses the same six fields as equals, so equal entries hash equally. HashCodeBuilder
        // requires both seed numbers to be odd.
        HashCodeBuilder hcb = new HashCodeBuilder(5, 43);
        hcb.append(this.date);
        hcb.append(this.type);
        hcb.append(this.cylinderUuid);
        hcb.append(this.keyUuid);
        hcb.append(this.event);
        hcb.append(this.result);
        return hcb.toHashCode();
    }

    public boolean isOpenEvent() {

        // The constant comes first, so a null event gives false instead of throwing.
        return EVENT_OPEN.equals(event);
    }

    public boolean isSuccessful() {

        // The constant comes first, so a null result gives false instead of throwing.
        return RESULT_SUCCESS.equals(result);
    }

    public void setCylinderUuid(String cylinderUuid) {
        this.cylinderUuid = cylinderUuid;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setKeyUuid(String keyUuid) {
        this.keyUuid = keyUuid;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {

        ToStringBuilder b = new ToStringBuilder(this);
        b.append("date", date);
        b.append("type", type);
        b.append("cylinderUuid", cylinderUuid);
        b.append("keyUuid", keyUuid);
        b.append("event", event);
        b.append("result", result);
        return b.toString();
    }
}
