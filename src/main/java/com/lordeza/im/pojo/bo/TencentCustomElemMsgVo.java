package com.lordeza.im.pojo.bo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * MsgContent of a TIMCustomElem: {"Data": "...", "Desc": ..., "Ext": ...}. Only Data is read; it
 * holds the business extension JSON (TencentSingleMsgExtBO) as a string.
 */
@Data
public class TencentCustomElemMsgVo {

    /**
     * 自定义消息数据
     */
    @JSONField(name = "Data")
    @JsonProperty("Data")
    private String data;
}
