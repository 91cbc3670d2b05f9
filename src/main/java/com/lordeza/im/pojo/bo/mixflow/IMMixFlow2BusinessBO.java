package com.lordeza.im.pojo.bo.mixflow;

import lombok.Data;

/**
 * Mixed-stream recording result sent to a business system over MQ.
 */
@Data
public class IMMixFlow2BusinessBO {

    /** 业务编码 */
    private String busiCode;

    /** 业务ID（就诊ID） */
    private String treatmentId;

    /** 开始时间（秒） */
    private Integer startTime;

    /** 结束时间（秒） */
    private Integer endTime;

    /** 录制文件地址 */
    private String videoUrl;
}
