/*
 * Request body for saving a chat session, where Lombok's @Data generates the accessors and the
 * Swagger annotations document each field. Bean Validation rejects a blank busiCode or treatmentId
 * and a missing memberList, but only when the receiving endpoint validates the object.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.Data;

/**
 * @Description 保存会话请求参数
 **/
@Data
@ApiModel
public class IMSaveSessionReqVO {


    @ApiModelProperty( value = "节点code,对应业务服务AppCode",example = "BYCS,BYH,HYT,ZRYH")
    private String          busiNodeCode;

    @ApiModelProperty( value = "【必填】业务编码",example = "【必填】wlmz、zxzx、zklm等",required = true )
    @NotBlank(message ="业务编码不能为空")
    private String          busiCode;

    @ApiModelProperty( value = "【选填】sdk类型，默认2",example = "【选填】sdk类型，默认2" )
    private Short           sdkType = 2;

    @ApiModelProperty( value = "【必填】业务就诊ID",required = true,example = "【必填】业务就诊ID" )
    @NotBlank(message ="就诊ID不能为空")
    private String          treatmentId;

    @ApiModelProperty( value = "【选填】创建者编码",example = "【选填】创建者编码" )
    private String          createUser;

    @ApiModelProperty( value = "【选填】保存类型， 同步还是异步    true=同步   false=默认RabbitMq异步",example = "【选填】true=同步   false=异步" )
    private Boolean saveType;

    @NotNull(message ="成员不能为空")
    @ApiModelProperty("【必填】成员信息")
    private List<IMSessionMemberVO> memberList;

    @ApiModelProperty( value = "【选填】更新时间",example = "【选填】更新时间")
    private String updateDateTime;
}
