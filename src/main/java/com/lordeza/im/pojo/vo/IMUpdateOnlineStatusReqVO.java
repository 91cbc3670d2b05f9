/*
 * Request to change an IM account's online status, with Lombok generating the accessors, equals,
 * hashCode and toString. The @NotEmpty fields reject null or empty text only when a validator
 * processes the object.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import javax.validation.constraints.NotEmpty;

@Data
@EqualsAndHashCode
@ToString
public class IMUpdateOnlineStatusReqVO {

    @ApiModelProperty("腾讯IM账号")
    @NotEmpty(message = "腾讯IM账号不能为空")
    private String sdkAccount;

    @ApiModelProperty("设备类型")
    @NotEmpty(message = "设备类型不能为空")
    private String optPlatform;

    @ApiModelProperty("变更状态,offline,online")
    @NotEmpty(message = "变更状态不能为空")
    private String onlineStatus;

    @ApiModelProperty("原由")
    private String reason;

    @ApiModelProperty("应用id")
    private String sdkAppid;
}
