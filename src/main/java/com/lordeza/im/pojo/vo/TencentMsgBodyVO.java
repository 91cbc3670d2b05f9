package com.lordeza.im.pojo.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One MsgBody element of an IM cloud message: {"MsgType": ..., "MsgContent": {...}}.
 * fastjson and Jackson both map the capitalized keys; msgContent stays untyped.
 */
@Data
public class TencentMsgBodyVO {
    /**
     * 消息类型
     * 例如：TIMVideoFileElem （视频消息）
     */
    @JSONField(name = "MsgType")
    @JsonProperty("MsgType")
    private String msgType;

    /**
     * 消息内容
     */
    @JSONField(name = "MsgContent")
    @JsonProperty("MsgContent")
    private Object msgContent;
}
