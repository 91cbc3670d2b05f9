package com.lordeza.im.enums;

/**
 * Kind of media processing recorded in media_process.type. desc is the task type name the VOD
 * service reports (MediaProcessTaskResult.Type), compared ignoring case.
 */
public enum MediaProcessTypeEnum {
    /**
     * 视频转码
     */
    TRANSCODE((short) 1, "Transcode");

    private Short value;
    private String desc;

    MediaProcessTypeEnum(Short value, String desc) {
        this.value = value;
        this.desc = desc;
    }

    public Short getValue() {
        return value;
    }

    public String getDesc() {
        return desc;
    }
}
