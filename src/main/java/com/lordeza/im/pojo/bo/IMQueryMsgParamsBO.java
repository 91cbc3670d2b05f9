package com.lordeza.im.pojo.bo;

import lombok.Data;

/**
 * Query parameters of the message history DAOs.
 */
@Data
public class IMQueryMsgParamsBO {

    /** 会话ID，逗号分隔，每个ID带单引号：'id1','id2' */
    private String sessionIds;

    /** 接收者账号ID，为空时不按接收者过滤 */
    private String accountId;

    /** 开始时间 yyyy-MM-dd HH:mm:ss */
    private String startDate;

    /** 结束时间 yyyy-MM-dd HH:mm:ss */
    private String endDate;

    /** ASC / DESC */
    private String sortOrder;

    /** 页码，从0开始 */
    private Integer page;

    /** 每页条数 */
    private Integer pageSize;
}
