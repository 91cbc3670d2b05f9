/*
 * Declares the HTTP routes under /media/process for video work and leaves the handling to whatever
 * implements the interface: an edit request, a processing callback that takes a JSON body, and a
 * transcode request for a file URL.
 */
package com.lordeza.im;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaReqVo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "腾讯云视频处理api")
@RequestMapping("/media/process")
public interface MediaProcessApi {

    @ApiOperation("视频截取请求")
    @PostMapping("/edit")
    BaseResponse<Object> EditMedia(IMEditMediaReqVo request);

    /**
     * The body is parsed into a generic fastjson JSONObject, so any field layout is accepted, and
     * nothing is returned to the caller.
     */
    @ApiOperation("云点播视频处理回调")
    @RequestMapping(value = "/tencent/callBack/processvideo", method = { RequestMethod.POST, RequestMethod.GET })
    void callbackProcessVideo(@RequestBody JSONObject callbackData);

    /**
     * fileUrl is a required query parameter, so a request without it is rejected before the
     * handler runs.
     */
    @ApiOperation("云点播平台视频转码")
    @GetMapping("/tencent/media/transcode")
    BaseResponse<Object> mediaTranscode(@RequestParam String fileUrl);
}
