package com.lordeza.im.pojo.vo;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * 单聊需要的一些业务扩展信息
 */
@Data
public class TestTencentSingleMsgExtBO {
    /**
     * 预约ID
     */
    private String appointmentId;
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
    /**
     * 1请求，2接受，3拒绝
     */
    @JsonProperty("UserAction")
    private Integer userAction;


}
