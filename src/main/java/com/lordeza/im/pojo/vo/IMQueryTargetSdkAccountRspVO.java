package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * 单聊的对方SDKAccount 查询结果
 */
@Data
public class IMQueryTargetSdkAccountRspVO {

    /** 应用编码 */
    private String appCode;

    /** 对方的 sdk 账号 */
    private String sdkAccount;

    /** 对方的用户ID */
    private String userId;

    /** 房间号 */
    private Long roomNum;
}
