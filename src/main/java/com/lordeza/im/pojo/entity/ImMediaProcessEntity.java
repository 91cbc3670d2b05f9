package com.lordeza.im.pojo.entity;

import lombok.Data;

/**
 * 媒体处理记录（表 media_process，MyBatis 映射，见 mapper/ImMediaProcessMapper.xml）
 */
@Data
public class ImMediaProcessEntity {

    private Integer id;//自增主键，null 表示未入库

    private String fileId;//腾讯云点播文件id

    private Short type;//处理类型，见 MediaProcessTypeEnum / 回调 event_type

    private Long duration;//时长（秒）

    private Long size;//文件大小

    private String videoUrl;

    private Long startTime;//开始时间（秒）

    private Long endTime;//结束时间（秒）

    private String videoId;

    private String taskId;
}
