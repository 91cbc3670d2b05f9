package com.lordeza.im.pojo;

import lombok.Data;

/**
 * Video part of a stored live recording callback (im_mixted_flow.call_back_params). The field
 * names are the snake_case keys of that JSON, the same as in IMMixtedFlowCallbackReqVO.
 */
@Data
public class ConsultationCallbackVideoInfo {

    /** 录制文件地址（m3u8 视频 / aac 音频） */
    private String video_url;

    /** 录制开始时间（Unix 时间戳，秒） */
    private Long start_time;

    /** 录制结束时间（Unix 时间戳，秒） */
    private Long end_time;
}
