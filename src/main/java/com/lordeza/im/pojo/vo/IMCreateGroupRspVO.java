package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * Reply of /imgroup/creatGroup: the created group and its session.
 */
@Data
public class IMCreateGroupRspVO {

    /**群id**/
    private String groupId;

    /**群编号**/
    private Long roomNum;

    /**会话id**/
    private String sessionId;

    /**群头像**/
    private String headsUrl;
}
