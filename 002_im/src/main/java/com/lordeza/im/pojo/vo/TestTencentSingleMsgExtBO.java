package com.lordeza.im.pojo.vo;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Jackson maps userAction to the JSON key "UserAction"; every other field uses its own Java name.
 */
@Data
public class TestTencentSingleMsgExtBO {
  private String appointmentId ;
  private String sessionId ;
  private String businessCode;
  private String msgType;
  private String attacheUrl;
  private String msgId;
  private Integer duration;
  private String doctorName;
  //会话业务值
  @JsonProperty("UserAction")
  private Integer userAction;
}
