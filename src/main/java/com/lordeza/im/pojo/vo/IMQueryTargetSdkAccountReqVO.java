/*
 * Carries the parameters for looking up the other party's SDK account in a one-to-one chat;
 * Swagger annotations document each field, and bean validation rejects a blank business code.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

/**
 * @Description：单聊的对方SDKAccount  查询对方sdk_account请求参数
 **/
public class IMQueryTargetSdkAccountReqVO {


    @ApiModelProperty(value = "【必填】业务编码",example = "【必填】业务编码")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;

    /**
     * Documented as an alternative to sessionId for locating the conversation.
     */
    @ApiModelProperty(value = "【二选一,选填】就诊ID",example = "【二选一,选填】就诊ID")
    private String treatmentId;

    @ApiModelProperty(value = "【二选一,选填】sessionId",example = "【二选一,选填】sessionId")
    private String sessionId;

    @ApiModelProperty(value = "【必填】应用编码",example = "【必填】应用编码")
    private String appCode;

    /**
     * Names the user whose account is looked up, not the caller.
     */
    @ApiModelProperty(value = "【选填】用户ID，为查询目标用户的ID",example = "【选填】用户ID，为查询目标用户的ID")
    private String userId;

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public String getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * A null field prints as the text null inside the quotes, e.g. userId='null'.
     */
    @Override
    public String toString() {return "IMQueryTargetSdkAccountReqVO{" +
        "busiCode='" + busiCode + '\'' +
        ", treatmentId='" + treatmentId + '\'' +
        ", sessionId='" + sessionId + '\'' +
        ", appCode='" + appCode + '\'' +
        ", userId='" + userId + '\'' +
        '}';
    }
}
