package com.lordeza.im.pojo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

/**
 * 解散群组请求类
 */
@Data
public class IMGroupDestroyVO {

    /**群id**/
    @ApiModelProperty(value = "【必填】群id")
    private String groupId;

    /**群编号，为空时只按群id查询**/
    @ApiModelProperty(value = "【选填】群编号")
    private String roomNum;

    /**应用编码，用其管理员账号调用腾讯解散群组**/
    @ApiModelProperty(value = "【必填】应用编码", example = "EHOS_DOCTOR")
    private String appCode;
}
