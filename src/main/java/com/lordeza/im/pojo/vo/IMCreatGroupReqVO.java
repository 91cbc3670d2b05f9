/*
 * Request body for creating a group. The business code and treatment ID must be non-blank when
 * validated, while the creator, member list and group attributes carry no constraint. Lombok @Data
 * generates the accessors, equals, hashCode and toString.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

import javax.validation.constraints.NotBlank;

/**
 * 创建群接收类
 */
@Data
@ApiModel
public class IMCreatGroupReqVO {
    @ApiModelProperty(value = "【必填】业务编码", required = true, example = "【必填】ycjx,ychy、zxzx、zklm等")
    @NotBlank(message = "业务编码不能为空")
    private String busiCode;

    @ApiModelProperty(value = "【必填】创建者userid", example = "创建者")
    private String createUser;

    @ApiModelProperty(value = "【必填】就诊ID", example = "【必填】就诊ID")
    @NotBlank(message = "就诊ID不能为空")
    private String treatmentId;

    @ApiModelProperty("成员集合")
    private List<IMCreatGroupMemVO> members;

    @ApiModelProperty("群组属性（如果创建的是公开群，则该imGroup字段整体不传，或传imGroup=null即可）")
    private ImGroup imGroup;
}
