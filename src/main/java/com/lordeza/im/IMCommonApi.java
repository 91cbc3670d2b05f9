/*
 * Declares one POST endpoint, /common/txmixedflow, which reads an IMStartMixedFlowReqVO from the
 * JSON body and returns a BaseResponse.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @desc : IM混流 ，客户端专用
 */
@RequestMapping("/common")
public interface IMCommonApi {

    @ApiOperation(value = "客户端请求开始混流接口",httpMethod = "POST",notes = "客户端请求开始混流接口")
    @ApiImplicitParam(name = "reqVO", value = "客户端请求开始混流接口", required = true, dataType = "IMStartMixedFlowReqVO")
    @RequestMapping(value = "/txmixedflow", method = RequestMethod.POST)
    BaseResponse<Object> tencentCloudMixedFlow(@RequestBody IMStartMixedFlowReqVO reqVO);
}
