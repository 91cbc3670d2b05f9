package com.lordeza.im.pojo.vo.TencentMedia;

import io.swagger.annotations.ApiParam;
import lombok.Data;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

/**
 * @description: <腾讯点播 对点播中的一个文件进行剪辑 具体参数>
 **/
@Data
public class IMEditMediaFileInfo {

    /**
     * 视频的fileId
     */
    @NotEmpty(message = "视频的fileId不能为空")
    private String fileId;

    /**
     * 视频剪辑的起始偏移时间偏移，单位：秒
     */
    @ApiParam(name = "视频剪辑的起始偏移时间偏移，单位：秒",example = "60.0")
    @Min(value = 0, message = "开始时间不能小于0")
    private Float startTimeOffset;

    /**
     * 视频剪辑的结束时间偏移，单位：秒
     */
    @ApiParam(name = "视频剪辑的结束时间偏移，单位：秒",example = "120.0")
    @Min(value = 0, message = "结束时间不能小于0")
    private Float endTimeOffset;

}
