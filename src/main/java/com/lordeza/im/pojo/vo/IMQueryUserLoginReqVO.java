/*
 * Request asking whether a given user of an application needs to log into IM.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 查询用户是否需要登陆IM 请求参数
 */
@Data
public class IMQueryUserLoginReqVO {

    @ApiModelProperty(value = "【必填】用户ID", example = "10001")
    private String userId;

    @ApiModelProperty(value = "【必填】应用编码", example = "EHOS_PATIENT")
    private String appCode;
}
