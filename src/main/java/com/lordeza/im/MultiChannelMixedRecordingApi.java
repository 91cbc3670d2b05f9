/*
 * Declares one POST route, /muc/multiChannelMixed, that takes a JSON body naming a treatment,
 * business code and product, and returns a BaseResponse.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.MultiChannelMixedReqVO;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * The return type is a raw BaseResponse, so callers get no compile-time check on its payload.
 */
@Api(tags = "多路视频混流和录制接口")
@RequestMapping("/muc")
public interface MultiChannelMixedRecordingApi {


    // 依据treatmentId多路混流
    @ApiOperation("多路混流接口")
    @PostMapping("/multiChannelMixed")
    BaseResponse multiChannelMixed(@RequestBody MultiChannelMixedReqVO request);
}
