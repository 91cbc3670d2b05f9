/*
 * Starts a multi-channel stream mix from a MultiChannelMixedReqVO. The body is validated, its
 * properties are copied into an IMStartMixedFlowReqVO, and the same IMCommonService.startMixedFlow
 * that the client endpoint uses is called with it.
 */
package com.lordeza.im.controller;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.MultiChannelMixedRecordingApi;
import com.lordeza.im.pojo.MultiChannelMixedReqVO;
import com.lordeza.im.pojo.bo.ValidationResultBO;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.util.ParamsValidationUtils;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 多路视频混流和录制api
 */
@RestController
public class MultiChannelMixedRecordingController implements MultiChannelMixedRecordingApi {

    @Autowired
    private IMCommonService imCommonService;

    // 依据treatmentId多路混流
    @ApiOperation("多路混流接口")
    @Override
    public BaseResponse multiChannelMixed(@RequestBody MultiChannelMixedReqVO request) {
        // Unlike IMCommonController, this path rejects an invalid body before any mixing is
        // started.
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(request);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        IMStartMixedFlowReqVO reqVO = new IMStartMixedFlowReqVO();
        // BeanUtils.copyProperties copies only properties whose names match and whose types are
        // compatible. A request field with no counterpart is dropped, and a target field with no
        // source keeps its default.
        BeanUtils.copyProperties(request, reqVO);
        return imCommonService.startMixedFlow(reqVO);
    }
}
