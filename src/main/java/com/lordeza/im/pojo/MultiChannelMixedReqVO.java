/*
 * Request body for the multi-channel mixing route, where Lombok @Data generates accessors, equals,
 * hashCode and toString.
 */
package com.lordeza.im.pojo;

import io.swagger.annotations.ApiModelProperty;

import javax.validation.constraints.NotBlank;

import lombok.Data;

@Data
public class MultiChannelMixedReqVO {

    @ApiModelProperty("业务的就诊ID")
    @NotBlank(message = "业务的就诊ID 不能为空")
    private String treatmentId;

    @ApiModelProperty("业务编码")
    @NotBlank(message = "业务编码 不能为空")
    private String busiCode;

    @ApiModelProperty("产品(客户端)名称")
    @NotBlank(message = "产品(客户端)名称 不能为空")
    private String productCode;
}
