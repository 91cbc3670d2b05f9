/*
 * Top-level body of a group push request: a business code and a treatment ID identify the target,
 * and msgData holds the PushGroupMsgDataVO entries to send.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@ApiModel
public class PushGroupMsgReqVO {

    @ApiModelProperty(value = "【必填】业务编码", example = "【必填】业务编码")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;
    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID不能为空")
    private String treatmentId;
    @ApiModelProperty(value = "【必填】消息内容数据")
    @NotNull(message = "消息内容不能为空")
    private List<PushGroupMsgDataVO> msgData;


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

    public List<PushGroupMsgDataVO> getMsgData() {
        return msgData;
    }

    public void setMsgData(List<PushGroupMsgDataVO> msgData) {
        this.msgData = msgData;
    }

    @Override
    public String toString() {
        return "PushGroupMsgReqVO{" +
                "busiCode='" + busiCode + '\'' +
                ", treatmentId='" + treatmentId + '\'' +
                ", msgData=" + msgData +
                '}';
    }
}
