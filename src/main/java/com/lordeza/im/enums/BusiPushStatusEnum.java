/*
 * Maps the push on/off status to short codes: ON is 0 and OFF is 1.
 */
package com.lordeza.im.enums;

public enum BusiPushStatusEnum {
    ON((short)0), OFF((short)1);
    private Short value;

    BusiPushStatusEnum(Short value) {
        this.value = value;
    }

    public Short getValue() {
        return value;
    }
}
