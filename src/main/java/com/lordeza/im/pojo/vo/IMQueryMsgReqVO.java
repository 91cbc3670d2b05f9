/*
 * Request for a page of IM history. It filters by appointment ids and business code, and
 * optionally by recipient and a seconds range, with zero-based paging, a sort direction and a
 * choice between single and group chat.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 分页获取IM消息记录请求参数. page is zero-based.
 */
@Data
public class IMQueryMsgReqVO {

    @ApiModelProperty(value = "【选填】应用编码，与userId一起只查询发给该用户的消息")
    private String appCode;

    @ApiModelProperty(value = "【选填】用户ID")
    private String userId;

    @ApiModelProperty(value = "【必填】预约ID集合")
    private List<String> appointmentId;

    @ApiModelProperty(value = "【必填】业务编码")
    private String businessCode;

    /**
     * Seconds, whereas msgTime in IMQueryNoReadMsgReqVO is milliseconds.
     */
    @ApiModelProperty(value = "【选填】开始时间（秒级时间戳）")
    private Long startDate;

    @ApiModelProperty(value = "【选填】结束时间（秒级时间戳）")
    private Long endDate;

    @ApiModelProperty(value = "【必填】页码，从0开始", example = "0")
    private Integer page;

    @ApiModelProperty(value = "【必填】每页条数", example = "20")
    private Integer pageSize;

    @ApiModelProperty(value = "【选填】排序：ASC 升序，其他为降序", example = "DESC")
    private String sortOrder;

    /**
     * A String here, while IMQueryNoReadMsgReqVO carries the same 1/0 choice as an Integer.
     */
    @ApiModelProperty(value = "【必填】消息类型：1 单聊，0 群组", example = "1")
    private String msgType;
}
