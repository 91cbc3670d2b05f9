package com.lordeza.im.pojo.entity;

import lombok.Data;

/**
 * im账号在线状态（表 im_online_status，每个 sdkAccount 一行，MyBatis 映射）
 */
@Data
public class ImOnlineStatusEntity {

    private String sdkAccount;//腾讯IM账号

    private String optPlatform;//设备类型

    private String onlineStatus;//变更状态

    private String reason;//原由

    private String sdkAppid;//应用id
}
