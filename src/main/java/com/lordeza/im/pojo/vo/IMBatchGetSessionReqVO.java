/*
 * Request for fetching sessions in bulk, made of one business code and a list of treatment IDs.
 * The constraint annotations take effect only when a validator is run on the object.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

@ApiModel
public class IMBatchGetSessionReqVO {


    /**------------业务编码 -------------------------*/
    @ApiModelProperty(value = "【必填】业务编码", example = "【必填】业务编码")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;



    /**------------需要查询的患者就诊ID集合-------------------------*/
    @ApiModelProperty("【必填】数组，就诊ID集合")
    @NotNull(message = "就诊ID集合不能为空")
    private List<String> treatmentId;

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public List<String> getTreatmentId() {
        return treatmentId;
    }

    /**
     * Stores the caller's list reference as given, so later changes the caller makes to that list
     * show through the getter.
     */
    public void setTreatmentId(List<String> treatmentId) {
        this.treatmentId = treatmentId;
    }

    @Override
    public String toString() {
        return "IMBatchGetSessionReqVO{" +
                "busiCode='" + busiCode + '\'' +
                ", treatmentId=" + treatmentId +
                '}';
    }
}
