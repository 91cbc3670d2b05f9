package com.lordeza.im.pojo.vo;

import lombok.Data;

/**
 * Recording callback of the live (mixed stream) service. The field names are the snake_case keys
 * of the callback, so both Jackson and fastjson bind them as written (stream_id, video_url, ...).
 * The whole object is stored as JSON in im_mixted_flow.call_back_params.
 */
@Data
public class IMMixtedFlowCallbackReqVO {

    /** 事件类型，100 为录制文件生成 */
    private Integer event_type;

    /** 直播流名称 */
    private String stream_id;

    /** 频道ID */
    private String channel_id;

    /** 录制文件ID */
    private String file_id;

    /** 录制文件格式：hls / aac / mp4 / flv */
    private String file_format;

    /** 录制任务ID */
    private String task_id;

    /** 录制开始时间（Unix 时间戳，秒） */
    private Long start_time;

    /** 录制结束时间（Unix 时间戳，秒） */
    private Long end_time;

    /** 录制文件时长，单位：秒 */
    private Integer duration;

    /** 录制文件大小，单位：字节 */
    private Long file_size;

    /** 点播 vid */
    private String video_id;

    /** 录制文件下载地址 */
    private String video_url;
}
