/*
 * Declares the HTTP contract under the /imapi prefix for client-facing IM operations: single-chat
 * sessions, business data sync, login and online-status queries, IM account lookups, temporary
 * account cleanup, a queue test and a health check. The two GET endpoints take no input. Each
 * other endpoint is a POST that reads one argument from the JSON body through @RequestBody. Every
 * method returns a BaseResponse, and no state or call order is shared between them.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.IMBatchGetSessionReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusReqVO;
import com.lordeza.im.pojo.vo.IMBusiDataSyncReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountRspVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginRspVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;
import com.lordeza.im.pojo.vo.SdkAccountVo;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * @desc : IM客户端专用接口
 */
@RequestMapping("/imapi")
public interface IMClientApi {

    @ApiOperation(value = "创建【单聊】会话属性" ,httpMethod = "POST",notes = "创建单聊会话属性")
    @ApiImplicitParam(name = "reqVO", value = "创建单聊会话属性", required = true, dataType = "IMSaveSessionReqVO")
    @RequestMapping(value = "/saveimsession", method = RequestMethod.POST)
    BaseResponse<Object> saveIMSession(@RequestBody IMSaveSessionReqVO reqVO);

    /**
     * Answers with a List of IMSessionRspVO in a single reply, so many sessions come back from one
     * request body.
     */
    @ApiOperation(value = "批量获取session会话",httpMethod = "POST",notes = "批量获取session会话")
    @ApiImplicitParam(name = "reqVO", value = "获取图片验证码", required = true, dataType = "IMBatchGetSessionReqVO")
    @RequestMapping(value = "/batchgetsession", method = RequestMethod.POST)
    BaseResponse<List<IMSessionRspVO>> batchGetSession(@RequestBody IMBatchGetSessionReqVO reqVO);

    @ApiOperation(value = "同步业务有效就诊数据" ,httpMethod = "POST",notes = "同步业务有效就诊数据")
    @ApiImplicitParam(name = "reqVO", value = "同步业务有效就诊数据", required = true, dataType = "IMBusiDataSyncReqVO")
    @RequestMapping(value = "/syncbusidata", method = RequestMethod.POST)
    BaseResponse<Object> saveBusinessApply(@RequestBody IMBusiDataSyncReqVO reqVO);

    @ApiOperation(value = "查询用户是或否需要登陆IM",httpMethod = "POST",notes = "查询用户是或否需要登陆IM")
    @ApiImplicitParam(name = "reqVO", value = "查询用户是或否需要登陆IM", required = true, dataType = "IMQueryUserLoginReqVO")
    @RequestMapping(value = "/queryuserlogin", method = RequestMethod.POST)
    BaseResponse<IMQueryUserLoginRspVO> queryUserLogin(@RequestBody IMQueryUserLoginReqVO reqVO);

    @ApiOperation(value = "批量查询用户是否在线状态",httpMethod = "POST",notes = "批量查询用户是否在线状态")
    @ApiImplicitParam(name = "reqVO", value = "批量查询用户是否在线状态", required = true, dataType = "IMBatchGetStatusReqVO")
    @RequestMapping(value = "/batchgetstatus", method = RequestMethod.POST)
    BaseResponse<Object> batchGetStatus(@RequestBody IMBatchGetStatusReqVO reqVO);

    @RequestMapping(value = "/testmqsend", method = RequestMethod.GET)
    BaseResponse<Object> testMqSend();


    /**
     * Uses the same request and response types as getHistoryTargetSdkAccount below, and only the
     * path separates the two. A change to either VO therefore changes both contracts.
     */
    @ApiOperation(value = "单个查询对方IM账号",httpMethod = "POST",notes = "单个查询对方IM账号")
    @ApiImplicitParam(name = "reqVO", value = "单个查询对方IM账号", required = true, dataType = "IMQueryTargetSdkAccountReqVO")
    @RequestMapping(value = "/gettargetsdkaccount", method = RequestMethod.POST)
    BaseResponse<IMQueryTargetSdkAccountRspVO> qeuryTagetSdkAccount(@RequestBody IMQueryTargetSdkAccountReqVO reqVO);


    /**
     * Takes and returns plain maps. Each request key carries a List of String values, and each
     * response key maps to a List of SdkAccountVo. With no VO there is no declared schema, so both
     * sides must agree on the key names.
     */
    @ApiOperation(value = "批量查询用户的IM账号信息",httpMethod = "POST")
    @RequestMapping(value = "/query/sdkaccount/list", method = RequestMethod.POST)
    BaseResponse<Map<String,List<SdkAccountVo>>> querySdkAccountList(@RequestBody Map<String,List<String>> reqMap);

    @ApiOperation(value = "更新账户的IM在线状态",httpMethod = "POST")
    @RequestMapping(value = "/update/online/status", method = RequestMethod.POST)
    BaseResponse<Object> updateOnlineStatus(@RequestBody IMUpdateOnlineStatusReqVO reqVO);

    /**
     * Description: 测试接口健康检查
     *  查看IM系统服务是否正常
     * Param: []
     * return: com.tormeria.framework.response.BaseResponse<java.lang.String>
     */
    @GetMapping ("/check_health")
    @ApiOperation(value ="健康检查",httpMethod = "GET")
    BaseResponse<String> checkHealth();

    /**
     * Some paths here use camel case, such as clear/tempAccountInfo. Spring matches paths
     * case-sensitively by default, so clients must send the exact casing.
     */
    @ApiOperation(value = "临时IM账户信息清理",httpMethod = "POST")
    @RequestMapping(value = "/clear/tempAccountInfo", method = RequestMethod.POST)
    BaseResponse<Object> clearTempAccountInfo(@RequestBody AccountVO accountVO);


    /**
     * Takes the same IMSaveSessionReqVO body as saveIMSession, so only the path chooses which of
     * the two handlers runs.
     */
    @ApiOperation(value = "创建新【单聊】会话属性" ,httpMethod = "POST",notes = "创建新单聊会话属性")
    @ApiImplicitParam(name = "reqVO", value = "创建新单聊会话属性", required = true, dataType = "IMSaveSessionReqVO")
    @RequestMapping(value = "/saveNewImsession", method = RequestMethod.POST)
    BaseResponse<Object> saveNewImsession(@RequestBody IMSaveSessionReqVO reqVO);

    @ApiOperation(value = "单个查询历史对方IM账号",httpMethod = "POST",notes = "单个查询历史对方IM账号")
    @ApiImplicitParam(name = "reqVO", value = "单个查询历史对方IM账号", required = true, dataType = "IMQueryTargetSdkAccountReqVO")
    @RequestMapping(value = "/getHistoryTargetSdkAccount", method = RequestMethod.POST)
    BaseResponse<IMQueryTargetSdkAccountRspVO> getHistoryTargetSdkAccount(@RequestBody IMQueryTargetSdkAccountReqVO reqVO);

}
