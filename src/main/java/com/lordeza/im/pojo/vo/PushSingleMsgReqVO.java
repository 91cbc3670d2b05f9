/*
 * Top-level body of a one-to-one push request: a business code, the identifier uniqueId and a list
 * of PushSingleMsgDataVO entries. Its structure and constraints match PushGroupMsgReqVO, with
 * uniqueId taking the place of treatmentId under the same Swagger label.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@ApiModel
public class PushSingleMsgReqVO {

    @ApiModelProperty(value = "【必填】业务编码", example = "【必填】业务编码")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;
    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID不能为空")
    private String uniqueId;
    @ApiModelProperty(value = "【必填】消息内容数据")
    @NotNull(message = "消息内容不能为空")
    private List<PushSingleMsgDataVO> msgData;


    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public List<PushSingleMsgDataVO> getMsgData() {
        return msgData;
    }

    public void setMsgData(List<PushSingleMsgDataVO> msgData) {
        this.msgData = msgData;
    }

    @Override
    public String toString() {
        return "PushSingleMsgReqVO{" +
                "busiCode='" + busiCode + '\'' +
                ", uniqueId='" + uniqueId + '\'' +
                ", msgData=" + msgData +
                '}';
    }
}
