package com.lordeza.im.enums;

public enum IMOnlineStatusEnum {


    /**
     * 在线
     */
    ONLINE,

    /**
     * 离线
     */
    OFFLINE,

    /**
     * 登录
     */
    LOGIN,

    /**
     * 断开连接
     */
    DISCONNECT,

    /**
     * 退出
     */
    LOGOUT;
}
