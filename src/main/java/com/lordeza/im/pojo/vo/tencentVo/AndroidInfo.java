/*
 * Holds Android-specific offline push settings, written under the same capitalized keys by
 * fastjson and Jackson; Sound is android.mp3 unless a caller sets it.
 */
package com.lordeza.im.pojo.vo.tencentVo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

@Data
public class AndroidInfo {

    /**
     * Android 离线推送声音文件
     */
    @JSONField(name = "Sound")
    @JsonProperty("Sound")
    private String sound = "android.mp3";

    /**
     * OPPO 手机推送通知渠道 ID
     */
    @JSONField(name = "OPPOChannelID")
    @JsonProperty("OPPOChannelID")
    private String oPPOChannelID;

}
