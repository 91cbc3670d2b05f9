package com.lordeza.im.pojo.bo;

import lombok.Data;

/**
 * Query parameters of the unread-message DAOs.
 */
@Data
public class QueryImNoReadMsgParamsBO {

    private String appCode;

    private String sdkAccount;

    /** 只查询此时间之后的消息 yyyy-MM-dd HH:mm:ss，为空时只取最新一条 */
    private String startDate;

    /** 会话ID，逗号分隔，每个ID带单引号：'id1','id2' */
    private String sessionIds;
}
