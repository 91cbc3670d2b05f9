package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import lombok.Data;

import java.util.List;

/**
 * Lombok generates accessors, equals, hashCode and toString. No field carries a JSON name
 * annotation, so keys bind by the property names as written.
 */
@ApiModel
@Data
public class TestIMTencentCallBackReqVO {
    /**
     * 应用标识
     */
    private String sdkAppId;
    /**
     * 操作平台
     * 4 为 REST API 调用
     * 0 为 ios 系统
     * 1 为 android 系统
     * 2 为 windows 平台
     * 3 为 mac 平台
     */
    private String optPlatform;
    /**
     * 回调命令字符串
     */
    private String callbackCommand;
    /**
     * 群类型
     * Private（即 Work）
     * Public
     * ChatRoom
     * AVChatRoom
     * BChatRoom
     */
    private String groupType;
    /**
     * 群 ID
     */
    private String groupId;
    /**
     * （群）消息的发送方
     */
    private String fromAccount;
    /**
     * 接收方
     */
    private String toAccount;
    /**
     * 消息随机数
     */
    private Long msgRandom;
    /**
     * 消息序列号
     */
    private Long msgSeq;
    /**
     * 消息的发送时间
     * （Unix 时间戳）
     */
    private Long msgTime;
    /**
     * 消息内容
     */
    private List<TestTencentMsgBodyVO> msgBody;
    /**
     * 状态变更信息
     */
    private TestTencentChangeStateVO info;
    /**
     * 成员列表
     */
    private List<TestTencentMembersVO> memberList;

}
