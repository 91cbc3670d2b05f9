/*
 * Request to add or remove members of the group tied to one treatment, made of a treatment ID, a
 * business code and a list of member entries. Each entry carries its own action type. The
 * constraints here apply only when a validator runs.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

/**
 * @Description: 增加/删除群成员请求
 **/
@ApiModel
public class IMChangeMemberReqVO {

    /**------------就诊ID -------------------------*/
    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID不能为空")
    private String treatmentId;

    /**------------【必填】业务编码（wlmz、zxzx、zklm等）-------------------------*/
    @ApiModelProperty(value = "【必填】业务编码", required = true, example = "【必填】wlmz、zxzx、zklm等")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;


    /**------------【必填】 成员 集合-------------------------*/
    @ApiModelProperty("【必填】成员 集合")
    @NotNull(message = "成员不能为空")
    private List<IMChangeMemVO> members;



    public String getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
    }

    /**
     * The examples wlmz, zxzx and zklm appear only in the Swagger text, and validation accepts any
     * non-blank string.
     */
    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public List<IMChangeMemVO> getMembers() {
        return members;
    }

    public void setMembers(List<IMChangeMemVO> members) {
        this.members = members;
    }

    @Override
    public String toString() {
        // The members list prints through each IMChangeMemVO's toString, so ID card numbers reach
        // any log that receives this string.
        return "IMChangeMemberReqVO{" +
                "treatmentId='" + treatmentId + '\'' +
                ", busiCode='" + busiCode + '\'' +
                ", members=" + members +
                '}';
    }
}
