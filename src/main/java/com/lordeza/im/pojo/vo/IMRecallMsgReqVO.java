/*
 * Request body for recalling a message, identified by client message id and SDK account, with chat
 * type, business and session context, and custom push payloads; Lombok @Data generates the
 * accessors.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import lombok.Data;

/** @Description: 消息撤回
 */
@Data
public class IMRecallMsgReqVO {
  private String clientMsgId;
  private String sdkAccount;
  @ApiModelProperty("单聊消息0,群组消息1")
  private Short msgType;
  @ApiModelProperty("业务code")
  private String busiCode;
  @ApiModelProperty("业务方自定义就诊ID")
  private String treatmentId;
  @ApiModelProperty("im服务自定义会话id")
  private String sessionId;
  @ApiModelProperty("自定义推送消息内容")
  private List<PushSingleMsgDataVO> msgData;

}
