/*
 * Receives callbacks from the Tencent IM and stream-mixing servers, and serves message history,
 * unread-message and recall requests. The IM callback copies the URL query values SdkAppid and
 * OptPlatform into the body, then picks one IMMsgService method by matching the CallbackCommand
 * string exactly. The mixing callback goes to IMCommonService. The query and recall endpoints pass
 * their bodies straight to IMMsgService and return its response.
 */
package com.lordeza.im.controller;

import com.alibaba.fastjson.JSON;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.IMSyncMsgApi;
import com.lordeza.im.pojo.vo.IMCommonAccessRspVO;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMQueryMsgReqVO;
import com.lordeza.im.pojo.vo.IMQueryNoReadMsgReqVO;
import com.lordeza.im.pojo.vo.IMRecallMsgReqVO;
import com.lordeza.im.pojo.vo.IMSingleMsgResultVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.tencentVo.IMC2cMsgBeforeSendCallbackRespVO;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.service.IMMsgService;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * IM消息专用api
 */
@RestController
public class IMSyncMsgController implements IMSyncMsgApi {

    private static final Logger log = LoggerFactory.getLogger(IMSyncMsgController.class);

    @Autowired
    private IMMsgService imMsgService;

    @Autowired
    private IMCommonService imCommonService;

    @ApiOperation(value = "腾讯消息服务器回调地址",
            httpMethod = "POST", notes = "腾讯消息服务器回调地址")
    @Override
    public IMC2cMsgBeforeSendCallbackRespVO syncTencentMsg(@RequestParam(name = "SdkAppid", required = false) String sdkAppId,
                                                           @RequestParam(name = "CallbackCommand", required = false) String callbackCommand,
                                                           @RequestParam(name = "ClientIP", required = false) String clientIp,
                                                           @RequestParam(name = "OptPlatform", required = false) String optPlatform,
                                                           @RequestBody IMTencentCallBackReqVO reqVO) {
        // The whole body is serialised with fastjson for the log, so every callback is recorded
        // with its query values before any dispatch.
        log.info("腾讯IM回调 CallbackCommand:{} SdkAppid:{} ClientIP:{} OptPlatform:{} body:{}",
                callbackCommand, sdkAppId, clientIp, optPlatform, JSON.toJSONString(reqVO));
        // SdkAppid、OptPlatform 只在回调url参数中
        reqVO.setSdkAppId(sdkAppId);
        // Both values are set before dispatch so that the service calls below, which receive only
        // reqVO, can read them.
        reqVO.setOptPlatform(optPlatform);
        // Only the before-send callback returns the service's own reply. The after-send,
        // state-change and unrecognised commands all fall through to the fixed reply at the end.
        if ("C2C.CallbackBeforeSendMsg".equals(callbackCommand)) {//单聊消息发送之前
            return imMsgService.tencentC2CMsgSendBefore(reqVO);
        } else if ("C2C.CallbackAfterSendMsg".equals(callbackCommand)) {//单聊消息
            imMsgService.saveTencentC2CMsg(reqVO);
        } else if ("Group.CallbackAfterSendMsg".equals(callbackCommand)) {//群消息
            imMsgService.saveTencentGroupMsg(reqVO);
        } else if ("State.StateChange".equals(callbackCommand)) {//状态变更
            imMsgService.updateAccountLineStatus(reqVO);
        } else {
            // An unknown command is only logged, not rejected, so the caller still gets the same
            // fixed reply.
            log.info("无法识别的CallbackCommand = {}", callbackCommand);
        }
        return new IMC2cMsgBeforeSendCallbackRespVO("OK", "", 0);
    }

    @ApiOperation(value = "腾讯混流服务器回调地址",
            httpMethod = "POST", notes = "腾讯混流服务器回调地址")
    @Override
    public IMCommonAccessRspVO mixtesFlowCallback(@RequestBody IMMixtedFlowCallbackReqVO reqVO) {
        // An empty IMCommonAccessRspVO is returned once endMixedFlow2Business completes; nothing
        // from the service is passed back.
        imCommonService.endMixedFlow2Business(reqVO);
        return new IMCommonAccessRspVO();
    }

    @ApiOperation(value = "分页获取IM消息记录",
            httpMethod = "POST", notes = "分页获取IM消息记录")
    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> queryImMsg(@RequestBody IMQueryMsgReqVO reqVO) {
        // Paging and filtering are left entirely to IMMsgService; this endpoint and the two below
        // do no validation of their own.
        return imMsgService.getImMsg(reqVO);
    }

    @ApiOperation(value = "方便客户端统计群组未读消息,只查询接收的消息",
            httpMethod = "POST", notes = "方便客户端统计群组未读消息,只查询接收的消息")
    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> queryImNoReadMsg(@RequestBody IMQueryNoReadMsgReqVO reqVO) {
        return imMsgService.queryImNoReadMsg(reqVO);
    }

    @ApiOperation(value = "IM消息撤回", httpMethod = "POST")
    @Override
    public BaseResponse<Object> recallImMsg(@RequestBody IMRecallMsgReqVO reqVO) {
        return imMsgService.recallImMsg(reqVO);
    }
}
