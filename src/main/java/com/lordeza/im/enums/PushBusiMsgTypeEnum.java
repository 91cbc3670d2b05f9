/*
 * Tells offline message pushes apart from online ones.
 */
package com.lordeza.im.enums;

public enum PushBusiMsgTypeEnum {

    // 离线消息推送
    OFFLINE_MSG,

    // 在线消息推送
    ONLINE_MSG;
}
