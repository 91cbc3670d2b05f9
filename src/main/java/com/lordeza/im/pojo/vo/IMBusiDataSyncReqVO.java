/*
 * Request to sync business data for one visit: user, business code, treatment ID and a start and
 * end date. Every field carries @NotBlank, so a validated instance has non-blank text in all five.
 * The dates stay strings in the yyyy-MM-dd form that the Swagger text describes, and nothing here
 * parses them.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

@ApiModel
public class IMBusiDataSyncReqVO {

    /**------------用户ID -------------------------*/
    @ApiModelProperty(value = "【必填】用户ID", example = "【必填】用户ID")
    @NotBlank(message = "用户ID必填")
    private String userId;


    /**------------必填，业务编码 -------------------------*/
    @ApiModelProperty(value = "【必填】业务编码", example = "【必填】业务编码")
    @NotBlank(message = "业务编码必填")
    private String busiCode;



    /**------------【必填】就诊ID -------------------------*/
    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID必填")
    private String treatmentId;

    /**------------【必填】就诊开始日期 -------------------------*/
    @ApiModelProperty(value = "【必填】就诊开始日期yyyy-MM-dd", example = "【必填】yyyy-MM-dd")
    @NotBlank(message = "开始日期必填")
    private String admStartDate;

    /**------------【必填】就诊结束日期 -------------------------*/
    @ApiModelProperty(value = "【必填】就诊结束日期yyyy-MM-dd", example = "【必填】yyyy-MM-dd")
    @NotBlank(message = "结束日期必填")
    private String admEndDate;


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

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

    public String getAdmStartDate() {
        return admStartDate;
    }

    public void setAdmStartDate(String admStartDate) {
        this.admStartDate = admStartDate;
    }

    /**
     * Nothing here checks that the end date falls on or after the start date.
     */
    public String getAdmEndDate() {
        return admEndDate;
    }

    public void setAdmEndDate(String admEndDate) {
        this.admEndDate = admEndDate;
    }

    @Override
    public String toString() {
        // Every field is printed, including userId and the treatment ID, so logging this object
        // writes them out.
        return "IMBusiDataSyncReqVO{" +
                "userId='" + userId + '\'' +
                ", busiCode='" + busiCode + '\'' +
                ", treatmentId='" + treatmentId + '\'' +
                ", admStartDate='" + admStartDate + '\'' +
                ", admEndDate='" + admEndDate + '\'' +
                '}';
    }
}
