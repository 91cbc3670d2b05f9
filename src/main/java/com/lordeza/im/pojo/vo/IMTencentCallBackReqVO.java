package com.lordeza.im.pojo.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

/**
 * Body of an IM cloud callback (single chat, group message, state change, group creation).
 * Lombok generates accessors, equals, hashCode and toString. fastjson (@JSONField) and Jackson
 * (@JsonProperty) both use the capitalised keys the IM cloud sends, e.g. From_Account, MsgBody.
 * fastjson also matches the other keys case-insensitively; the underscored ones (and Random) also
 * accept the camelCase spelling through alternateNames / @JsonAlias.
 * SdkAppid and OptPlatform arrive as query parameters of the HTTP callback; they are kept here so
 * that the MQ copy and the copy forwarded to the test environment carry them too.
 */
@ApiModel
@Data
public class IMTencentCallBackReqVO {
    /**
     * 应用标识
     */
    @JSONField(name = "SdkAppid")
    @JsonProperty("SdkAppid")
    private String sdkAppId;
    /**
     * 操作平台
     * 4 为 REST API 调用
     * 0 为 ios 系统
     * 1 为 android 系统
     * 2 为 windows 平台
     * 3 为 mac 平台
     */
    @JSONField(name = "OptPlatform")
    @JsonProperty("OptPlatform")
    private String optPlatform;
    /**
     * 回调命令字符串
     */
    @JSONField(name = "CallbackCommand")
    @JsonProperty("CallbackCommand")
    private String callbackCommand;
    /**
     * 群类型
     * Private（即 Work）
     * Public
     * ChatRoom
     * AVChatRoom
     * BChatRoom
     */
    @JSONField(name = "Type")
    @JsonProperty("Type")
    private String groupType;
    /**
     * 群 ID
     */
    @JSONField(name = "GroupId")
    @JsonProperty("GroupId")
    private String groupId;
    /**
     * （群）消息的发送方
     */
    @JSONField(name = "From_Account", alternateNames = {"fromAccount"})
    @JsonProperty("From_Account")
    @JsonAlias("fromAccount")
    private String fromAccount;
    /**
     * 接收方
     */
    @JSONField(name = "To_Account", alternateNames = {"toAccount"})
    @JsonProperty("To_Account")
    @JsonAlias("toAccount")
    private String toAccount;
    /**
     * 消息随机数
     */
    @JSONField(name = "MsgRandom", alternateNames = {"Random"})
    @JsonProperty("MsgRandom")
    @JsonAlias("Random")
    private Long msgRandom;
    /**
     * 消息序列号
     */
    @JSONField(name = "MsgSeq")
    @JsonProperty("MsgSeq")
    private Long msgSeq;
    /**
     * 消息的发送时间
     * （Unix 时间戳）
     */
    @JSONField(name = "MsgTime")
    @JsonProperty("MsgTime")
    private Long msgTime;
    /**
     * 消息内容
     */
    @JSONField(name = "MsgBody")
    @JsonProperty("MsgBody")
    private List<TencentMsgBodyVO> msgBody;
    /**
     * 状态变更信息
     */
    @JSONField(name = "Info")
    @JsonProperty("Info")
    private TencentChangeStateVO info;
    /**
     * 成员列表
     */
    @JSONField(name = "MemberList")
    @JsonProperty("MemberList")
    private List<TencentMembersVO> memberList;

}
