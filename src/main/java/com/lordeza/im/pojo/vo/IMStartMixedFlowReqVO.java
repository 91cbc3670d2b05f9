/*
 * Request body for starting a mixed stream for one treatment, holding the treatment ID, business
 * code and client product code as plain strings. The class has only accessors and a toString, so
 * it does not enforce the required markers in the descriptions.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel
public class IMStartMixedFlowReqVO {
    @ApiModelProperty(value = "【必填】业务的就诊ID",example = "【必填】业务的就诊ID")
    private String treatmentId;
    @ApiModelProperty(value = "【必填】业务编码",example = "【必填】业务编码")
    private String busiCode;



    @ApiModelProperty(value = "【必填】产品(客户端)名称",example = "【必填】产品(客户端)名称")
    private String productCode;

    public String getTreatmentId() {
        return treatmentId;
    }

    public void setTreatmentId(String treatmentId) {
        this.treatmentId = treatmentId;
    }

    public String getBusiCode() {
        return busiCode;
    }

    public void setBusiCode(String busiCode) {
        this.busiCode = busiCode;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    @Override
    public String toString() {
        // Prints the three fields in declaration order with each value quoted, so a null shows as
        // treatmentId='null'.
        return "IMStartMixedFlowReqVO{" +
                "treatmentId='" + treatmentId + '\'' +
                ", busiCode='" + busiCode + '\'' +
                ", productCode='" + productCode + '\'' +
                '}';
    }
}
