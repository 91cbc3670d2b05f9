package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * One member of a session returned by /imapi/batchgetsession.
 */
@Data
public class IMGetSessionMemberVo {

    /** 应用编码 */
    private String appCode;

    /** 用户ID */
    private String userId;

    /** IM sdk 账号 */
    private String sdkAccount;

    /** IM 签名 */
    private String sig;

    /** 混流类型 */
    private String flowType;
}
