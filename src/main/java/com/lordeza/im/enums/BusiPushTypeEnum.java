/*
 * Names push types by string value. The constants ending in _VAL carry the digit strings "0" to
 * "2", and the rest carry snake_case keys.
 */
package com.lordeza.im.enums;

public enum BusiPushTypeEnum {

    MEDIA_TRANSCODE("transcode_to_mp4"),
    MEDIA_EDIT("media_edit"),
    WX_OFFLINE_3_MIN_VAL("0"),
    WX_OFFLINE_3_MIN("wx_offline_3_min"),
    PUSH_INTERVAL_10_MIN_VAL("1"),
    MSG_INTERVAL_10_MIN("msg_interval_10_min"),
    PUSH_INTERVAL_120_MIN_VAL("2"),
    MSG_INTERVAL_120_MIN("msg_interval_120_min"),
    MSG_JTYS_UN_READ("msg_jtys_un_read");
    private String value;

    BusiPushTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
