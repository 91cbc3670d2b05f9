package com.lordeza.im.pojo.dto;

import lombok.Data;

/**
 * 会话
 *
 * 设置lombok 自动代码注入操作
 */
@Data
public class IMSessionRecorder {
    //    业务代码
    private String busiCode;
    //    会话id
    private String sessionId;
    //    就诊id 存在于整个业务的所有,相关的地方
    private String treatmentId;
    //    医生
    private String doctor;
    //    患者
    private String patient;
    //    会话第一条消息发送时间
    private Long firstMsgTime;
    //    会话最后一条消息时间
    private Long lastMsgTime;
    //    医生发送给患者的会话最后一条消息
    private Long doctorToPatientLastMsgTime = 0L;
    //    患者发送给医生的会话最后一条消息
    private Long patientToDoctorLastMsgTime = 0L;
    //    创建时间
    private String imSessionRecorderCreateTime;
    //    上次推送时间
    private Long lastPushTime = 0L;
    //    推送时间间隔
    private int pushInterval = 0;
    //    客户端推送时间间隔
    private int toPatientPushInterval = 0;
    //    医生App推送时间间隔
    private int toDoctorPushInterval = 0;
}
