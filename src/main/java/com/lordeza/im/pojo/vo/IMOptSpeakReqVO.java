/*
 * Request body for changing speaking permissions within one treatment: a business code, a
 * treatment ID and a list of member changes. The two String fields must be non-blank when
 * validated. toString prints the list through each member's own toString for logging.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * 修改发言权限接收类
 */
@ApiModel
public class IMOptSpeakReqVO {

    @ApiModelProperty(value = "【必填】业务编码", required = true, example = "【必填】wlmz、zxzx、zklm等")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;

    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID不能为空")
    private String treatmentId;

    /**
     * NotNull rejects only a missing list, so an empty list passes; this annotation does not check
     * constraints on the elements.
     */
    @ApiModelProperty(value = "【必填】更改发言权限成员 集合")
    @NotNull(message = "更改发言权限成员不能为空")
    private List<IMOptSpeakMemVO> speakMembers;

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

    public List<IMOptSpeakMemVO> getSpeakMembers() {
        return speakMembers;
    }

    public void setSpeakMembers(List<IMOptSpeakMemVO> speakMembers) {
        this.speakMembers = speakMembers;
    }

    @Override
    public String toString() {
        // A null list prints as speakMembers=null.
        return "IMOptSpeakReqVO{" +
                "busiCode='" + busiCode + '\'' +
                ", treatmentId='" + treatmentId + '\'' +
                ", speakMembers=" + speakMembers +
                '}';
    }
}
