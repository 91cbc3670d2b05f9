/*
 * Receives requests to push IM messages to a single chat, to a single user or to a group. Each of
 * the three handlers runs the same two steps. ParamsValidationUtils.validateEntity first checks
 * the request body. Only when it reports no errors is the request passed to the matching
 * IMPushMsgService method, whose response is returned unchanged.
 */
package com.lordeza.im.controller;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.IMPushMsgApi;
import com.lordeza.im.pojo.bo.ValidationResultBO;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;
import com.lordeza.im.service.IMPushMsgService;
import com.lordeza.im.util.ParamsValidationUtils;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * 推送IM消息api
 */
@RestController
public class IMPushMsgController implements IMPushMsgApi {

    @Autowired
    private IMPushMsgService imPushMsgService;

    @ApiOperation(value = "【单聊】推送IM消息",
            httpMethod = "POST", notes = "【单聊】推送IM消息")
    @Override
    public BaseResponse<Object> pushSingleMsg(@RequestBody PushSingleMsgReqVO reqVO) {
        // Validation runs before any service call, so a body that fails it never reaches
        // IMPushMsgService.
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            // The error text is the toString of the property-to-message map, so every failed
            // property appears in one string as {property=message, ...}.
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imPushMsgService.pushSingleMsg(reqVO);
    }

    @ApiOperation(value = "【单聊】推送IM用户消息",
            httpMethod = "POST", notes = "【单聊】推送IM用户消息")
    @Override
    public BaseResponse<Object> pushSingleUserMsg(@RequestBody PushSingleMsgReqVO reqVO) {
        // Takes the same request type as pushSingleMsg and is validated the same way; only the
        // service method it calls differs.
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imPushMsgService.pushSingleUserMsg(reqVO);
    }

    @ApiOperation(value = "【群聊】推送IM消息",
            httpMethod = "POST", notes = "【群聊】推送IM消息")
    @Override
    public BaseResponse<Object> pushGroupMsg(@RequestBody PushGroupMsgReqVO reqVO) {
        // Group pushes use their own request type, so the validation rules come from
        // PushGroupMsgReqVO rather than PushSingleMsgReqVO.
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imPushMsgService.pushGroupMsg(reqVO);
    }
}
