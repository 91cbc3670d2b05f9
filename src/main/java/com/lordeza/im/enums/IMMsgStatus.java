package com.lordeza.im.enums;

/**
 * Status of a stored message (im_message / im_message_jskf / im_group_msg status column). Rows
 * with status 0 are the visible ones; a recalled message is set to RECALL.
 */
public enum IMMsgStatus {
    /**
     * 已撤回
     */
    RECALL(1);

    private Integer value;

    IMMsgStatus(Integer value) {
        this.value = value;
    }

    public Integer getValue() {
        return value;
    }
}
