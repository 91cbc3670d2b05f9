package com.lordeza.im.pojo.bo;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * 单聊需要的一些业务扩展信息
 * Jackson maps userAction to the JSON key "UserAction"; every other field uses its own Java name.
 */
@Data
public class TencentSingleMsgExtBO {
  /**
   * 预约ID
   */
  private String appointmentId ;
  private String sessionId ;
  /**
   * 指定适用的业务大类
   */
  private String businessCode;
  /**
   * 消息类型：
   * c_msg：普通的消息
   * c_req：请求的消息
   * c_res：应答的消息
   */
  private String msgType;
  /**
   * 附件地址
   */
  private String attacheUrl;
  /**
   * 消息ID
   */
  private String msgId;
  /**
   * 音频、视频消息时长，单位：秒
   */
  private Integer duration;
  /**
   * 医生名称
   */
  private String doctorName;
  //会话业务值
  /**
   * 1请求，2接受，3拒绝
   * Long because the callers read it into a Long (e.g. 2000, 2050).
   */
  @JsonProperty("UserAction")
  private Long userAction;
}
