package com.lordeza.im.pojo.dto;

import lombok.Data;

/**
 * Input of IMGroupService.autoGenerationStreamid: the user whose stream id is generated for the
 * room of a group session.
 */
@Data
public class AutoGenerationStreamidDTO {

    /** 应用编码 */
    private String appCode;

    /** 用户ID */
    private String userId;

    /** 业务编码 */
    private String busiCode;

    /** 群组ID */
    private String groupId;

    /** 会话ID */
    private String sessionId;

    /** 房间号 */
    private Long roomNum;
}
