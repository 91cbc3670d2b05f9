package com.lordeza.im.pojo.vo.TencentMedia;

import lombok.Data;

import javax.validation.constraints.NotEmpty;

/**
 * @description: <对点播中的一个流进行剪辑 具体参数对象>
 **/
@Data
public class IMEditMediaStreamInfo {

    /**
     * 视频的StreamId
     */
    @NotEmpty(message = "视频的StreamId不能为空")
    private String StreamId;

    /**
     * 开始时间
     */
    private String StartTime;

    /**
     * 结束时间
     */
    private String EndTime;
}
