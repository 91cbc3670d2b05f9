/*
 * Request payload for a cloud media-processing edit: the input type selects the source, the two
 * lists describe file clips or stream clips, and mediaName, sessionContext and sessionId go with
 * the job. Lombok @Data generates accessors, equals, hashCode and toString.
 */
package com.lordeza.im.pojo.dto;

import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaFileInfo;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaStreamInfo;

import io.swagger.annotations.ApiModelProperty;
import lombok.Data;

import java.util.List;

/**
 * 腾讯云媒体处理API实体类
 **/
@Data
public class IMTencentEditMedia {
    /**
     * 输入源类型
     * */
    private String inputType;
    @ApiModelProperty(value = "对点播中的一个文件进行剪辑")
    private List<IMEditMediaFileInfo> imEditMediaFileInfo;
    @ApiModelProperty(value = "对点播中的一个流进行剪辑")
    private List<IMEditMediaStreamInfo> imEditMediaStreamInfo;
    /**
     * 点播文件名
     * **/
    private String mediaName;
    /**
     * 会话上下文
     * **/
    private String sessionContext;
    /**
     * 用于去重的识别码
     * **/
    private String sessionId;
}
