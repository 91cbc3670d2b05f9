package com.lordeza.im.pojo.vo.tencentVo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * 离线推送信息配置 (OfflinePushInfo of an IM cloud message). Fastjson and Jackson use the IM
 * cloud keys PushFlag, Title, Desc, Ext, AndroidInfo and ApnsInfo.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class OfflinePushInfo {

    /**
     * 0 表示推送，1 表示不离线推送
     */
    @JSONField(name = "PushFlag")
    @JsonProperty("PushFlag")
    private Integer pushFlag;

    /**
     * 离线推送标题
     */
    @JSONField(name = "Title")
    @JsonProperty("Title")
    private String title;

    /**
     * 离线推送内容
     */
    @JSONField(name = "Desc")
    @JsonProperty("Desc")
    private String desc;

    /**
     * 离线推送透传内容
     */
    @JSONField(name = "Ext")
    @JsonProperty("Ext")
    private String ext;

    /**
     * Android 离线推送设置
     */
    @JSONField(name = "AndroidInfo")
    @JsonProperty("AndroidInfo")
    private AndroidInfo androidInfo;

    /**
     * iOS 离线推送设置
     */
    @JSONField(name = "ApnsInfo")
    @JsonProperty("ApnsInfo")
    private ApnsInfo apnsInfo;
}
