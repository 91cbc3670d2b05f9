/*
 * Holds a request to clip a video. When validated, busiCode, treatmentId and inputType must not be
 * empty, and inputType takes File or Stream. One of the two nested objects names the file or
 * stream to clip and its time range, and Lombok @Data generates the accessors.
 */
package com.lordeza.im.pojo.vo.TencentMedia;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import io.swagger.annotations.ApiParam;
import lombok.Data;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotEmpty;

/**
 * @description: <腾讯点播 对视频进行剪辑 请求对象>
 **/
@Data
@ApiModel
public class IMEditMediaReqVo {

    /**
     * 业务code
     */
    @NotEmpty(message = "业务code不能为空")
    private String busiCode;

    /**
     * 业务ID(业务服务自定义id)
     */
    @ApiModelProperty(value = "业务ID(业务服务自定义id)", example = "1554789877574212")
    @NotBlank(message = "业务ID不能为空")
    private String treatmentId;

    /**
     * 输入视频的类型，可以取的值为File，Stream两种
     */
    @ApiModelProperty(value = "输入视频的类型，可以取的值为File，Stream两种" , example = "Stream")
    @NotEmpty(message = "输入视频的类型不能为空")
    private String inputType;

    /**
     * 对点播中的一个文件进行剪辑
     */
    @ApiModelProperty("对点播中的一个文件进行剪辑")
    private IMEditMediaFileInfo imEditMediaFileInfo;

    /**
     * 对点播中的一个流进行剪辑
     */
    @ApiModelProperty("对点播中的一个流进行剪辑")
    private IMEditMediaStreamInfo imEditMediaStreamInfo;

    /**
     * This field has no validation constraint, so it may be null or empty.
     */
    @ApiParam(name = "[选填]输出视频文件名")
    private String mediaName;

}
