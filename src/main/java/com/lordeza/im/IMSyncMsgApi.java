/*
 * Declares the /immsg HTTP contract for IM messages: two server callback endpoints, one for
 * message events and one for mixed-stream events, plus paged history queries, unread-message
 * queries and message recall. The callback endpoints reply with their own bare VO types, while the
 * client-facing endpoints wrap results in BaseResponse. Each endpoint is a POST that reads one VO
 * from the JSON body. The message callback also reads four optional query parameters.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.IMCommonAccessRspVO;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMQueryMsgReqVO;
import com.lordeza.im.pojo.vo.IMQueryNoReadMsgReqVO;
import com.lordeza.im.pojo.vo.IMRecallMsgReqVO;
import com.lordeza.im.pojo.vo.IMSingleMsgResultVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.tencentVo.IMC2cMsgBeforeSendCallbackRespVO;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * @desc IM消息专用接口
 */
@RequestMapping("/immsg")
public interface IMSyncMsgApi {

    /**
     * The query parameter names, for example SdkAppid with a lowercase id, must match exactly or
     * they bind as null. All four are optional, so a missing one arrives as null instead of a 400.
     * The reply is the bare IMC2cMsgBeforeSendCallbackRespVO, not a BaseResponse.
     */
    @ApiOperation(value = "腾讯消息服务器回调地址",httpMethod = "POST",notes = "腾讯消息服务器回调地址")
    @ApiImplicitParam(name = "reqVO", value = "腾讯消息服务器回调地址", required = true, dataType = "IMTencentCallBackReqVO")
    @RequestMapping(value = "/receiveMsg", method = RequestMethod.POST)
    IMC2cMsgBeforeSendCallbackRespVO syncTencentMsg(@RequestParam(name = "SdkAppid",required = false) String sdkAppId,
                                          @RequestParam(name = "CallbackCommand",required = false) String callbackCommand,
                                          @RequestParam(name = "ClientIP",required = false) String clientIp,
                                          @RequestParam(name = "OptPlatform",required = false) String optPlatform,
                                          @RequestBody IMTencentCallBackReqVO reqVO);

    /**
     * Returns IMCommonAccessRspVO directly instead of a BaseResponse, so the caller receives that
     * VO's own fields with no wrapper around them.
     */
    @ApiOperation(value = "腾讯混流服务器回调地址",httpMethod = "POST",notes = "腾讯混流服务器回调地址")
    @ApiImplicitParam(name = "reqVO", value = "腾讯混流服务器回调地址", required = true, dataType = "IMMixtedFlowCallbackReqVO")
    @RequestMapping(value = "/receivemixflowmsg", method = RequestMethod.POST)
    IMCommonAccessRspVO mixtesFlowCallback(@RequestBody IMMixtedFlowCallbackReqVO reqVO);

    /**
     * The paging inputs travel inside IMQueryMsgReqVO, since the endpoint declares no query
     * parameters. The page comes back as a List of IMSingleMsgResultVO.
     */
    @ApiOperation(value = "分页获取IM消息记录",httpMethod = "POST",notes = "分页获取IM消息记录")
    @ApiImplicitParam(name = "reqVO", value = "分页获取IM消息记录", required = true, dataType = "IMQueryMsgReqVO")
    @RequestMapping(value = "/getimmsg", method = RequestMethod.POST)
    BaseResponse<List<IMSingleMsgResultVO>> queryImMsg(@RequestBody IMQueryMsgReqVO reqVO);

    /**
     * Returns the same IMSingleMsgResultVO element type as queryImMsg, so one client-side parser
     * can handle both lists.
     */
    @ApiOperation(value = "方便客户端统计群组未读消息,只查询接收的消息",httpMethod = "POST",notes = "方便客户端统计群组未读消息,只查询接收的消息")
    @ApiImplicitParam(name = "reqVO", value = "方便客户端统计群组未读消息,只查询接收的消息", required = true, dataType = "IMQueryNoReadMsgReqVO")
    @RequestMapping(value = "/getimnoreadmsg", method = RequestMethod.POST)
    BaseResponse<List<IMSingleMsgResultVO>> queryImNoReadMsg(@RequestBody IMQueryNoReadMsgReqVO reqVO);

    @ApiOperation(value = "IM消息撤回",httpMethod = "POST")
    @PostMapping("/recall")
    BaseResponse<Object> recallImMsg(@RequestBody IMRecallMsgReqVO reqVO);
}
