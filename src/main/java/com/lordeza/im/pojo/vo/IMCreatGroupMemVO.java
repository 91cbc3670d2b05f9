/*
 * Carries one member of a group-creation request. User ID and application code are required and
 * are rejected when null, empty or whitespace once the object is validated. Speaking permission,
 * display name and avatar are optional. Getters and setters expose each field, and toString
 * renders all five for logging.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

@ApiModel
public class IMCreatGroupMemVO {

    /**
     * The NotBlank constraints here and on appCode take effect only when a validator runs on this
     * object.
     */
    @ApiModelProperty(value = "【必填】用户ID", example = "【必填】用户ID")
    @NotBlank(message = "用户ID必填")
    private String userId;

    @ApiModelProperty(value = "【必填】应用编码", example = "【必填】应用编码")
    @NotBlank(message = "应用编码必填")
    private String appCode;

    /**
     * permission carries no constraint, so null or any text passes validation.
     */
    @ApiModelProperty(value = "【选填】发言权限", example = "【选填】发言权限")
    private String permission;

    @ApiModelProperty(value = "【选填】用户名称", example = "【选填】用户名称")
    private String perName;

    @ApiModelProperty(value = "【选填】用户头像", example = "【选填】用户头像")
    private String headLogo;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getPerName() {
        return perName;
    }

    public void setPerName(String perName) {
        this.perName = perName;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getHeadLogo() {
        return headLogo;
    }

    public void setHeadLogo(String headLogo) {
        this.headLogo = headLogo;
    }

    @Override
    public String toString() {
        // Null fields print inside the quotes, for example permission='null'.
        return "IMCreatGroupMemVO{" +
                "userId='" + userId + '\'' +
                ", appCode='" + appCode + '\'' +
                ", permission='" + permission + '\'' +
                ", perName='" + perName + '\'' +
                ", headLogo='" + headLogo + '\'' +
                '}';
    }
}
