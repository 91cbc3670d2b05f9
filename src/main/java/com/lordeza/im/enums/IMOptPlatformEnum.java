package com.lordeza.im.enums;

public enum IMOptPlatformEnum {

    /**
     * 安卓
     */
    ANDROID,

    /**
     * * ios
     */
    IOS,

    /**
     * 微信
     */
    WX_H5,

    /**
     * WEB端
     */
    WEB;


}
