/*
 * Carries one source video's file ID plus clip start and end offsets in seconds, with Lombok
 * generating accessors, equals, hashCode and toString.
 */
package com.lordeza.im.pojo.vo.TencentMedia;

import io.swagger.annotations.ApiParam;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

@Data
public class EditMediaFileInfo {
    //待处理视频的FileID
    @Getter
    @Setter
    private String fileId;

    /**
     * Boxed Float, so an unset offset stays null rather than zero.
     */
    @Getter
    @Setter
    @ApiParam(name = "视频剪辑的起始偏移时间偏移，单位：秒",example = "60.0")
    private Float startTimeOffset;

    @Getter
    @Setter
    @ApiParam(name = "视频剪辑的起始结束时间偏移，单位：秒",example = "120.0")
    private Float endTimeOffset;
}
