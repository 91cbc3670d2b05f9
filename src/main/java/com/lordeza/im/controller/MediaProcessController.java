/*
 * Accepts Tencent Cloud VOD requests, namely a video clip request, the processing-result callback
 * and a transcode request, and hands each one to MediaProcessService.
 */
package com.lordeza.im.controller;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.MediaProcessApi;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaReqVo;
import com.lordeza.im.service.MediaProcessService;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 腾讯云视频处理api
 */
@RestController
public class MediaProcessController implements MediaProcessApi {

    @Autowired
    private MediaProcessService mediaProcessService;

    @ApiOperation("视频截取请求")
    @Override
    public BaseResponse<Object> EditMedia(IMEditMediaReqVo request) {
        return mediaProcessService.EditMedia(request);
    }

    @ApiOperation("云点播视频处理回调")
    @Override
    public void callbackProcessVideo(@RequestBody JSONObject callbackData) {
        mediaProcessService.callbackProcessVideo(callbackData);
    }

    @ApiOperation("云点播平台视频转码")
    @Override
    public BaseResponse<Object> mediaTranscode(@RequestParam("fileUrl") String fileUrl) {
        // Only fileUrl comes from the request; this endpoint always passes null as the second
        // argument.
        return mediaProcessService.mediaTranscode(fileUrl, null);
    }
}
