package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/**
 * One application with the users whose online status is asked for.
 */
@Data
public class IMBatchGetStatusDataVO {

    @ApiModelProperty("【必填】应用编码")
    private String appCode;

    @ApiModelProperty("【必填】用户ID集合")
    private List<String> userId;
}
