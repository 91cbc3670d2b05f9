/*
 * Exposes the client-facing request to start Tencent Cloud stream mixing. The body goes unchanged
 * to IMCommonService.startMixedFlow and its response is returned as is; this endpoint does no
 * validation, unlike the multi-channel endpoint, which validates before calling the same service
 * method.
 */
package com.lordeza.im.controller;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.IMCommonApi;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;
import com.lordeza.im.service.IMCommonService;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * IM混流api，客户端专用
 */
@RestController
public class IMCommonController implements IMCommonApi {

    @Autowired
    private IMCommonService imCommonService;

    @ApiOperation(value = "客户端请求开始混流接口",
            httpMethod = "POST", notes = "客户端请求开始混流接口")
    @Override
    public BaseResponse<Object> tencentCloudMixedFlow(@RequestBody IMStartMixedFlowReqVO reqVO) {
        return imCommonService.startMixedFlow(reqVO);
    }
}
