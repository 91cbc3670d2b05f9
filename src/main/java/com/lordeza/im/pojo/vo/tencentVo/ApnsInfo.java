package com.lordeza.im.pojo.vo.tencentVo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * iOS 离线推送设置 (ApnsInfo of OfflinePushInfo), written under the IM cloud keys BadgeMode,
 * Sound, Title, SubTitle and Image.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
public class ApnsInfo {

    /**
     * 0 或不填表示需要计数，1 表示本条消息不需要计数（右上角图标数字不增加）
     */
    @JSONField(name = "BadgeMode")
    @JsonProperty("BadgeMode")
    private Integer badgeMode;

    /**
     * iOS 离线推送声音文件
     */
    @JSONField(name = "Sound")
    @JsonProperty("Sound")
    private String sound;

    /**
     * 离线推送标题，优先级高于 OfflinePushInfo.Title
     */
    @JSONField(name = "Title")
    @JsonProperty("Title")
    private String title;

    /**
     * 离线推送子标题
     */
    @JSONField(name = "SubTitle")
    @JsonProperty("SubTitle")
    private String subTitle;

    /**
     * 图片地址
     */
    @JSONField(name = "Image")
    @JsonProperty("Image")
    private String image;
}
