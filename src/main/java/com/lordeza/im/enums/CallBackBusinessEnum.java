/*
 * Holds callback status codes as strings: init is "0", push is "1" and no push is "2".
 */
package com.lordeza.im.enums;

public enum CallBackBusinessEnum {
    STATUS_INIT("0"),STATUS_PUSH("1"),STATUS_NO_PUSH("2");
    private String value;
    CallBackBusinessEnum(String value) {
        this.value = value;
    }
    public String getValue() {
        return value;
    }
}
