package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * One history message returned by /immsg/getimmsg and /immsg/getimnoreadmsg.
 */
@Data
public class IMSingleMsgResultVO {

    /** 消息ID：客户端消息ID，没有时取腾讯消息序列号或本地ID */
    private String msgId;

    /** 预约ID（就诊ID） */
    private String appointmentId;

    /** 业务编码 */
    private String businessCode;

    /** 群组ID，单聊为空 */
    private String groupId;

    /** 发送者昵称 */
    private String fromNick;

    /** 发送者 sdk 账号 */
    private String sender;

    /** 接收者 sdk 账号 */
    private String receiver;

    /** 第三方（发送方）sdk 账号 */
    private String thirdSdkAccount;

    /** 发送时间 yyyy-MM-dd HH:mm:ss */
    private String sendTime;

    /** 发送时间戳（秒） */
    private Long timeStamp;

    /** 消息类型：TEXT / SOUND / PICTURE，其他类型原样返回 */
    private String msgType;

    /** 消息内容 */
    private String msgContent;

    /** 语音、图片文件地址 */
    private String fileUrl;

    /** 语音时长，单位：秒 */
    private Integer duration;
}
