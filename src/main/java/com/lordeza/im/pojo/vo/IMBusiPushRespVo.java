package com.lordeza.im.pojo.vo;

import com.lordeza.im.enums.AppCodeEnum;

import lombok.Data;

/**
 * Payload pushed to a business system (HTTP or MQ). The media fields carry the same names and
 * types as ImMediaProcessEntity, so BeanUtils.copyProperties fills them for media pushes; they stay
 * null for message pushes.
 */
@Data
public class IMBusiPushRespVo {

    /** 推送类型（BusiPushTypeEnum 的值） */
    private String pushType;

    /** 会话ID */
    private String sessionId;

    /** 业务ID（就诊ID） */
    private String treatmentId;

    /** 推送对象（医生端 / 患者端 ...） */
    private AppCodeEnum pushTo;

    /** 点播文件ID */
    private String fileId;

    /** 媒体处理类型 */
    private Short type;

    /** 视频地址 */
    private String videoUrl;

    /** 点播 vid */
    private String videoId;

    /** 媒体处理任务ID */
    private String taskId;

    /** 时长，单位：秒 */
    private Long duration;

    /** 文件大小，单位：字节 */
    private Long size;

    /** 开始时间（秒） */
    private Long startTime;

    /** 结束时间（秒） */
    private Long endTime;
}
