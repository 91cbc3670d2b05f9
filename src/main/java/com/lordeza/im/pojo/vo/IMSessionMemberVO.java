/*
 * Carries one session member's details as given by a caller: an application code, doctor and
 * patient identifiers, an optional patient ID card, a user ID and a screen layer used when streams
 * are mixed. There is no logic beyond getters, setters and toString, so each String field starts
 * as null and keeps whatever the last setter stored, with no check of the required markers.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

public class IMSessionMemberVO {

    @ApiModelProperty(value = "【必填】应用编码",example = "【必填】应用编码")
    private String appCode;

    @ApiModelProperty(value = "【必填】医生ID，若不是医生则标识成0，反之则标识成1",example = "【必填】医生ID，若不是医生则标识成0，反之则标识成1")
    private String doctorId;

    @ApiModelProperty(value = "【必填】患者ID，若不是患者则标识成0，反之则标识成1",example = "【必填】患者ID，若不是患者则标识成0，反之则标识成1")
    private String patientId;

    @ApiModelProperty(value = "【选填】患者身份证",example = "【选填】患者身份证")
    private String patIdCard;

    @ApiModelProperty(value = "【必填】用户ID",example = "【必填】用户ID")
    private String userId;

    /**
     * Stored as any string; nothing here limits it to master or slave, and it stays null when
     * mixing is not used.
     */
    @ApiModelProperty(value = "【注意】若需要混流则必填，反之不填 ，当前用户屏幕层级， master=主屏   slave=副屏",example = "【注意】master=主屏   slave=副屏")
    private String flowType;

    public String getFlowType() {
        return flowType;
    }

    public void setFlowType(String flowType) {
        this.flowType = flowType;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    public String getPatIdCard() {
        return patIdCard;
    }

    public void setPatIdCard(String patIdCard) {
        this.patIdCard = patIdCard;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public String toString() {
        // Lists all six fields in declaration order with each value quoted, so an unset field
        // shows as appCode='null' and cannot be told apart from the literal text null.
        return "IMSessionMemberVO{" +
                "appCode='" + appCode + '\'' +
                ", doctorId='" + doctorId + '\'' +
                ", patientId='" + patientId + '\'' +
                ", patIdCard='" + patIdCard + '\'' +
                ", userId='" + userId + '\'' +
                ", flowType='" + flowType + '\'' +
                '}';
    }
}
