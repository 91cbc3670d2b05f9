/*
 * Declares three POST endpoints under /impush for pushing IM messages, two for single chats and
 * one for groups. Each reads its VO from the JSON body and returns a BaseResponse with an untyped
 * Object payload.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @desc ：推送IM消息
 */
@RequestMapping("/impush")
public interface IMPushMsgApi {

    @ApiOperation(value = "【单聊】推送IM消息",httpMethod = "POST",notes = "【单聊】推送IM消息")
    @ApiImplicitParam(name = "reqVO", value = "【单聊】推送IM消息", required = true, dataType = "PushSingleMsgReqVO")
    @RequestMapping(value = "/pushsinglemsg", method = RequestMethod.POST)
    BaseResponse<Object> pushSingleMsg(@RequestBody PushSingleMsgReqVO reqVO);

    /**
     * Takes the same PushSingleMsgReqVO as pushSingleMsg. Only the path, pushsingleusermsg versus
     * pushsinglemsg, decides which handler receives the request.
     */
    @ApiOperation(value = "【单聊】推送IM用户消息",httpMethod = "POST",notes = "【单聊】推送IM用户消息")
    @ApiImplicitParam(name = "reqVO", value = "【单聊】推送IM用户消息", required = true, dataType = "PushSingleMsgReqVO")
    @RequestMapping(value = "/pushsingleusermsg", method = RequestMethod.POST)
    BaseResponse<Object> pushSingleUserMsg(@RequestBody PushSingleMsgReqVO reqVO);

    @ApiOperation(value = "【群聊】推送IM消息",httpMethod = "POST",notes = "【群聊】推送IM消息")
    @ApiImplicitParam(name = "reqVO", value = "【群聊】推送IM消息", required = true, dataType = "PushGroupMsgReqVO")
    @RequestMapping(value = "/pushgroupmsg", method = RequestMethod.POST)
    BaseResponse<Object> pushGroupMsg(@RequestBody PushGroupMsgReqVO reqVO);
}
