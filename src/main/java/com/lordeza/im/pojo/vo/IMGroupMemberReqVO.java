package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 查询群组成员请求类. page is one-based; page and pageSize must both be given.
 */
@Data
public class IMGroupMemberReqVO {

    /**群id**/
    @ApiModelProperty(value = "【选填】群id")
    private String groupId;

    /**群编号**/
    @ApiModelProperty(value = "【选填】群编号")
    private String roomNum;

    /**页码，从1开始**/
    @ApiModelProperty(value = "【必填】页码，从1开始", example = "1")
    private Integer page;

    /**每页条数**/
    @ApiModelProperty(value = "【必填】每页条数", example = "20")
    private Integer pageSize;
}
