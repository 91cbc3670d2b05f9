/*
 * Describes one member in a group membership change: who the member is, whether to ADD or DEL
 * them, under which app, and optional profile details. Only userId, actionType and appCode carry
 * @NotBlank, and every other field may be null. The Swagger text says permission applies only to
 * ADD, but nothing in this class enforces that.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

@ApiModel
public class IMChangeMemVO {

    /**------------用户ID -------------------------*/
    @ApiModelProperty(value = "【必填】用户ID", example = "【必填】用户ID")
    @NotBlank(message = "用户ID必填")
    private String userId;

    /**------------必填，ADD=增加群组成员，DEL=删除群组成员-------------------------*/
    @ApiModelProperty(value = "【必填】ADD=增加群组成员，DEL=删除群组成员", example = "【必填】ADD=增加群组成员，DEL=删除群组成员")
    @NotBlank(message = "操作类型不能为空")
    private String actionType;

    /**------------应用编码-------------------------*/
    @ApiModelProperty(value = "【必填】应用编码", example = "【必填】应用编码")
    @NotBlank(message = "应用编码必填")
    private String appCode;

    /**------------发言权限，只有add时生效  0无 1有-------------------------*/
    @ApiModelProperty(value = "【选填】发言权限，只有ADD时生效，0无1有", example = "【选填】发言权限，只有ADD时生效，0无1有")
    private String permission;

    /**------------用户名称 -------------------------*/
    @ApiModelProperty(value = "【选填】用户名称", example = "【选填】用户名称")
    private String fromNick;

    /**------------非0为医生 -------------------------*/
    @ApiModelProperty(value = "【选填】非0为医生", example = "【选填】非0为医生")
    private String doctorId;

    /**------------非0为患者 -------------------------*/
    @ApiModelProperty(value = "【选填】非0为患者", example = "【选填】非0为患者")
    private String patientId;

    /**------------身份证号 -------------------------*/
    @ApiModelProperty(value = "【选填】身份证号", example = "【选填】身份证号")
    private String patIdCardNo;

    /**------------用户头像 -------------------------*/
    @ApiModelProperty(value = "【选填】用户头像", example = "【选填】用户头像")
    private String headLogo;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Validation accepts any non-blank string, so lowercase add or an unknown word still passes;
     * only the Swagger text names ADD and DEL.
     */
    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    /**
     * permission is a String with no constraint, so besides the described 0 and 1 it may hold any
     * text or null.
     */
    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    /**
     * fromNick is optional and unchecked, so it may be null or empty.
     */
    public String getFromNick() {
        return fromNick;
    }

    public void setFromNick(String fromNick) {
        this.fromNick = fromNick;
    }

    /**
     * doctorId is stored as text, so 0 and 00 are distinct values, and nothing here enforces the
     * non-zero rule the description gives.
     */
    public String getDoctorId() {
        return doctorId;
    }

    public void setDoctorId(String doctorId) {
        this.doctorId = doctorId;
    }

    /**
     * patientId is also plain text with no constraint, and the described non-zero marker is not
     * checked here.
     */
    public String getPatientId() {
        return patientId;
    }

    public void setPatientId(String patientId) {
        this.patientId = patientId;
    }

    /**
     * Holds an ID card number as plain text with no format check.
     */
    public String getPatIdCardNo() {
        return patIdCardNo;
    }

    public void setPatIdCardNo(String patIdCardNo) {
        this.patIdCardNo = patIdCardNo;
    }

    /**
     * headLogo is optional and unchecked, so it may be null or empty.
     */
    public String getHeadLogo() {
        return headLogo;
    }

    public void setHeadLogo(String headLogo) {
        this.headLogo = headLogo;
    }

    @Override
    public String toString() {
        // The ID card number is included, and IMChangeMemberReqVO's toString prints each member
        // through this method, so logging either object writes it out.
        return "IMChangeMemVO{" +
                "userId='" + userId + '\'' +
                ", actionType='" + actionType + '\'' +
                ", appCode='" + appCode + '\'' +
                ", permission='" + permission + '\'' +
                ", fromNick='" + fromNick + '\'' +
                ", doctorId='" + doctorId + '\'' +
                ", patientId='" + patientId + '\'' +
                ", patIdCardNo='" + patIdCardNo + '\'' +
                ", headLogo='" + headLogo + '\'' +
                '}';
    }
}
