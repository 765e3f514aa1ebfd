package com.solvevia.kingidsdk.entities;

/**
 * A row of the device table: the shared device id and when it was made.
 */
public class Device {
    public String value;
    public long createAt;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
