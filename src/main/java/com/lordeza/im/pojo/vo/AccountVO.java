package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * One IM user: the application code plus the business user id. Used as the sender/receiver of push
 * messages and as the body of /imapi/clear/tempAccountInfo.
 */
@Data
public class AccountVO {

    /**
     * 应用编码
     */
    @ApiModelProperty(value = "【必填】应用编码", example = "EHOS_DOCTOR")
    private String appCode;

    /**
     * 用户ID
     */
    @ApiModelProperty(value = "【必填】用户ID", example = "10001")
    private String userId;
}
