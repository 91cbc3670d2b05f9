/*
 * Serves the IM client API by implementing IMClientApi. Most handlers first run
 * ParamsValidationUtils.validateEntity on the request body and, on any error, return
 * BaseResponse.error without calling a service; otherwise they pass the body to IMSessionService,
 * IMBusiDataService or IMAccountService and return that service's BaseResponse as is.
 * queryUserLogin, querySdkAccountList and clearTempAccountInfo skip validation. The two
 * session-creation handlers instead build an IMSessionCreateRspVO from the saved entity, and
 * testMqSend publishes a probe message through the injected RabbitTemplate.
 */
package com.lordeza.im.controller;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.IMClientApi;
import com.lordeza.im.pojo.bo.ValidationResultBO;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.IMBatchGetSessionReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusReqVO;
import com.lordeza.im.pojo.vo.IMBusiDataSyncReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountRspVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginRspVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMSessionCreateRspVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;
import com.lordeza.im.pojo.vo.SdkAccountVo;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMBusiDataService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.util.ParamsValidationUtils;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * IM客户端专用api
 */
@RestController
public class IMClientController implements IMClientApi {

    private static final Logger log = LoggerFactory.getLogger(IMClientController.class);

    @Autowired
    private IMSessionService imSessionService;

    @Autowired
    private IMBusiDataService imBusiDataService;

    @Autowired
    private IMAccountService imAccountService;

    /**
     * RabbitMqConfig declares rabbitTemplate as a prototype bean, so this controller holds its own
     * template instance over the shared connection factory.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @ApiOperation(value = "创建【单聊】会话属性",
            httpMethod = "POST", notes = "创建单聊会话属性")
    @Override
    public BaseResponse<Object> saveIMSession(@RequestBody IMSaveSessionReqVO reqVO) {
        // Validation runs before any service call, so an invalid body never reaches
        // saveSingleIMSession; the collected messages are turned into one string by toString for
        // the error response.
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        ImSessionEntity session = imSessionService.saveSingleIMSession(reqVO);
        IMSessionCreateRspVO rsp = new IMSessionCreateRspVO();
        // The response exposes only the room number and the entity id, which clients receive as
        // sessionId; whatever the saved entity holds, including null, is copied across unchanged.
        rsp.setRoomNum(session.getRoomNum());
        rsp.setSessionId(session.getId());
        return BaseResponse.success(rsp);
    }

    @ApiOperation(value = "批量获取session会话",
            httpMethod = "POST", notes = "批量获取session会话")
    @Override
    public BaseResponse<List<IMSessionRspVO>> batchGetSession(@RequestBody IMBatchGetSessionReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        // Returns the service's BaseResponse unchanged, so the batch result's success and error
        // codes come entirely from IMSessionService.
        return imSessionService.batchGetSession(reqVO);
    }

    @ApiOperation(value = "同步业务有效就诊数据",
            httpMethod = "POST", notes = "同步业务有效就诊数据")
    @Override
    public BaseResponse<Object> saveBusinessApply(@RequestBody IMBusiDataSyncReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imBusiDataService.saveBusinessApply(reqVO);
    }

    @ApiOperation(value = "查询用户是或否需要登陆IM",
            httpMethod = "POST", notes = "查询用户是或否需要登陆IM")
    @Override
    public BaseResponse<IMQueryUserLoginRspVO> queryUserLogin(@RequestBody IMQueryUserLoginReqVO reqVO) {
        // Unlike its neighbours this has no validation step, so the body goes to the service as
        // received, even with fields missing.
        return imBusiDataService.queryUserLogin(reqVO);
    }

    @ApiOperation(value = "批量查询用户是否在线状态",
            httpMethod = "POST", notes = "批量查询用户是否在线状态")
    @Override
    public BaseResponse<Object> batchGetStatus(@RequestBody IMBatchGetStatusReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imSessionService.batchGetStatus(reqVO);
    }

    /**
     * 测试mq发送：向本服务的topic exchange发一条im.msg.*消息，由RabbitMqLisenter接收并应答
     */
    @Override
    public BaseResponse<Object> testMqSend() {
        // The millisecond timestamp makes each probe text distinct, so a log entry on the
        // receiving side can be matched to this send.
        String data = "testmqsend " + System.currentTimeMillis();
        // Exchange and key are literals: ehos-im-topic must equal the topic exchange name in
        // RabbitMqConfig, and im.msg.test matches its im.msg.# binding, so the text lands in queue
        // ehos-im; if no binding matched, the broker would drop the message without telling the
        // sender.
        rabbitTemplate.convertAndSend("ehos-im-topic", "im.msg.test", data);
        log.info("测试mq发送完成:{}", data);
        return BaseResponse.success();
    }

    @ApiOperation(value = "单个查询对方IM账号",
            httpMethod = "POST", notes = "单个查询对方IM账号")
    @Override
    public BaseResponse<IMQueryTargetSdkAccountRspVO> qeuryTagetSdkAccount(@RequestBody IMQueryTargetSdkAccountReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imSessionService.qeuryTagetSdkAccount(reqVO);
    }

    @ApiOperation(value = "批量查询用户的IM账号信息", httpMethod = "POST")
    @Override
    public BaseResponse<Map<String, List<SdkAccountVo>>> querySdkAccountList(@RequestBody Map<String, List<String>> reqMap) {
        // The map is passed on unvalidated, so any checks on its keys or lists are left to the
        // account service.
        return imAccountService.querySdkAccountList(reqMap);
    }

    @ApiOperation(value = "更新账户的IM在线状态", httpMethod = "POST")
    @Override
    public BaseResponse<Object> updateOnlineStatus(@RequestBody IMUpdateOnlineStatusReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imSessionService.updateOnlineStatus(reqVO);
    }

    @ApiOperation(value = "健康检查", httpMethod = "GET")
    @Override
    public BaseResponse<String> checkHealth() {
        // Touches no service, database or broker, so OK only shows that the web layer is
        // answering.
        return BaseResponse.success("OK");
    }

    @ApiOperation(value = "临时IM账户信息清理", httpMethod = "POST")
    @Override
    public BaseResponse<Object> clearTempAccountInfo(@RequestBody AccountVO accountVO) {
        // The AccountVO goes to the account service without ParamsValidationUtils checks.
        return imAccountService.clearTempAccountInfo(accountVO);
    }

    @ApiOperation(value = "创建新【单聊】会话属性",
            httpMethod = "POST", notes = "创建新单聊会话属性")
    @Override
    public BaseResponse<Object> saveNewImsession(@RequestBody IMSaveSessionReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        // Same flow and response shape as saveIMSession, but the session is saved through
        // saveNewSingleIMSession and comes back as an ImSessionJskfEntity.
        ImSessionJskfEntity session = imSessionService.saveNewSingleIMSession(reqVO);
        IMSessionCreateRspVO rsp = new IMSessionCreateRspVO();
        rsp.setRoomNum(session.getRoomNum());
        rsp.setSessionId(session.getId());
        return BaseResponse.success(rsp);
    }

    @ApiOperation(value = "单个查询历史对方IM账号",
            httpMethod = "POST", notes = "单个查询历史对方IM账号")
    @Override
    public BaseResponse<IMQueryTargetSdkAccountRspVO> getHistoryTargetSdkAccount(@RequestBody IMQueryTargetSdkAccountReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        // Validated like qeuryTagetSdkAccount and answered by the service's
        // getHistoryTargetSdkAccount, whose BaseResponse is returned unchanged.
        return imSessionService.getHistoryTargetSdkAccount(reqVO);
    }
}
