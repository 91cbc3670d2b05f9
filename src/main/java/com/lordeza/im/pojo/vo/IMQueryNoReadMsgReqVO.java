package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * 查询未读消息请求参数. msgType 0 queries group messages by account; any other value queries the
 * sessions of appointmentId/businessCode.
 */
@Data
public class IMQueryNoReadMsgReqVO {

    @ApiModelProperty(value = "【必填】应用编码")
    private String appCode;

    @ApiModelProperty(value = "【必填】sdk账号")
    private String account;

    @ApiModelProperty(value = "【选填】只查询此时间之后的消息（毫秒时间戳），为空或0时只返回最新一条")
    private Long msgTime;

    @ApiModelProperty(value = "【必填】消息类型：0 群组消息，1 单聊消息", example = "0")
    private Integer msgType;

    @ApiModelProperty(value = "【选填】预约ID集合")
    private List<String> appointmentId;

    @ApiModelProperty(value = "【选填】业务编码")
    private String businessCode;
}
