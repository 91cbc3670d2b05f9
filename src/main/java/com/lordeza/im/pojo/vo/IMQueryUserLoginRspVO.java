package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * 查询用户是否需要登陆IM 响应：login 1 需要登录（当天有有效就诊数据），0 不需要.
 */
@Data
public class IMQueryUserLoginRspVO {

    /** 1 需要登录，0 不需要 */
    private Short login;

    /** IM sdk 账号 */
    private String sdkAccount;

    /** IM 签名 */
    private String sig;
}
