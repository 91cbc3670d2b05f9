package com.lordeza.im.pojo.bo;

import lombok.Data;

/**
 * One message row read by the message DAOs (JdbcTemplate with BeanPropertyRowMapper: the column
 * aliases, or the snake_case columns, map onto these properties). Every value is kept as text;
 * IMMsgServiceImpl parses timeStamp and duration itself.
 */
@Data
public class IMSingleMsgResultBO {

    private String id;

    /** 腾讯消息序列号 */
    private String apiMsgId;

    /** 发送时间戳（秒） */
    private String timeStamp;

    private String sessionId;

    /** 客户端消息ID */
    private String clientMsgId;

    /** 发送时间 yyyy-MM-dd HH:mm:ss */
    private String msgTime;

    /** 语音时长，单位：秒 */
    private String duration;

    private String msgContent;

    private String msgType;

    private String status;

    private String groupId;

    private String sendSdkAccount;

    private String receSdkAccount;

    /** 预约ID（会话的 treatment_id） */
    private String appointmentId;

    private String sendFromNick;

    private String businessCode;
}
