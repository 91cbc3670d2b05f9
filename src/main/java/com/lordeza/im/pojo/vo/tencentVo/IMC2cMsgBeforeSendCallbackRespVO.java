/*
 * Builds the reply to the one-to-one message before-send callback. The status fields start as a
 * success reply: ActionStatus OK, empty ErrorInfo and ErrorCode 0. MsgBody and OfflinePushInfo
 * stay null unless a constructor or setter fills them, so a plain reply serializes with only the
 * three status keys.
 */
package com.lordeza.im.pojo.vo.tencentVo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeza.im.pojo.vo.TencentMsgBodyVO;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

/*
 * 单聊消息发送前回调的应答包。
 * 不改变消息内容时只回传 ActionStatus、ErrorInfo、ErrorCode；
 * 需要改写消息内容时可另外回传 MsgBody 和 OfflinePushInfo。
 */
// Jackson (the Spring MVC reply) writes the same keys as fastjson and, like fastjson, leaves nulls out.
@JsonInclude(JsonInclude.Include.NON_NULL)
@Data
@NoArgsConstructor
public class IMC2cMsgBeforeSendCallbackRespVO {

    /**
     * 结果
     */
    @JSONField(name = "ActionStatus")
    @JsonProperty("ActionStatus")
    private String actionStatus = "OK";

    /**
     * 结果描述
     */
    @JSONField(name = "ErrorInfo")
    @JsonProperty("ErrorInfo")
    private String errorInfo = "";

    /**
     * 结果错误代码
     */
    @JSONField(name = "ErrorCode")
    @JsonProperty("ErrorCode")
    private Integer errorCode = 0;

    /**
     * 消息体
     */
    @JSONField(name = "MsgBody")
    @JsonProperty("MsgBody")
    private List<TencentMsgBodyVO> msgBody;

    /**
     * 离线推送信息配置。
     */
    @JSONField(name = "OfflinePushInfo")
    @JsonProperty("OfflinePushInfo")
    private OfflinePushInfo offlinePushInfo;

    /**
     * A null passed for any of these three arguments drops that key from the serialized reply
     * instead of sending its default.
     */
    public IMC2cMsgBeforeSendCallbackRespVO(String actionStatus, String errorInfo, Integer errorCode) {
        this.actionStatus = actionStatus;
        this.errorInfo = errorInfo;
        this.errorCode = errorCode;
    }

    /**
     * Sets every field at once; a null msgBody or offlinePushInfo is left out of the JSON, just as
     * with the shorter constructors.
     */
    public IMC2cMsgBeforeSendCallbackRespVO(String actionStatus, String errorInfo, Integer errorCode, List<TencentMsgBodyVO> msgBody, OfflinePushInfo offlinePushInfo) {
        this.actionStatus = actionStatus;
        this.errorInfo = errorInfo;
        this.errorCode = errorCode;
        this.msgBody = msgBody;
        this.offlinePushInfo = offlinePushInfo;
    }

    /*只设置离线推送信息，其余字段取默认值*/
    public IMC2cMsgBeforeSendCallbackRespVO(OfflinePushInfo offlinePushInfo) {
        // Field initializers run before this body, so the reply still carries ActionStatus OK, an
        // empty ErrorInfo and ErrorCode 0 alongside the push info.
        this.offlinePushInfo = offlinePushInfo;
    }
}
