/*
 * Exposes test-only POST endpoints under /test that pass request parameters or JSON callback
 * bodies straight to the push, common and test services, so their flows can be triggered by hand.
 * The push endpoints return true once the service call returns, without reporting any outcome of
 * their own. The callback endpoints log the body serialized with fastjson before handing it on.
 */
package com.lordeza.im.controller;

import com.alibaba.fastjson.JSON;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.service.IMMsgService;
import com.lordeza.im.service.TestService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/test")
public class TestController {
    private static final Logger log = LoggerFactory.getLogger(TestController.class);

    @Autowired
    private IMBusiPushService busiPushService;
    @Autowired
    private IMCommonService imCommonService;
    @Autowired
    private TestService testService;
    @Autowired
    private IMMsgService msgService;

    @PostMapping("/circularPush")
    public Boolean circularPush(String fromAccount,String toAccount,String businessCode,String treatmentId,Long msgTime){
        busiPushService.sessionRecorder(fromAccount,toAccount,businessCode,treatmentId,msgTime);
        return true;
    }

    @PostMapping("/pushOfflineMsg")
    public Boolean pushOfflineMsg(String toAccount,String businessCode,String treatmentId){
        busiPushService.pushOfflineMsg(toAccount,businessCode,treatmentId);
        return true;
    }

    //测试
    @PostMapping("/msg")
    public Boolean msg(String fromAccount,String toAccount,String businessCode,String treatmentId,Long msgTime){
        // Pushes offline messages first and then records the session, the same two calls the
        // separate endpoints make, in this order.
        busiPushService.pushOfflineMsg(toAccount,businessCode,treatmentId);
        busiPushService.sessionRecorder(fromAccount,toAccount,businessCode,treatmentId,msgTime);
        return true;
    }

    @PostMapping("/save/c2c/callback")
    public void saveTencentC2CMsgCallbackToTest(@RequestBody IMTencentCallBackReqVO reqVO) {
        log.info("-------------单聊消息回调---------" + JSON.toJSONString(reqVO));
        testService.saveTencentC2CMsg(reqVO);
    }

    @PostMapping("/save/media/callback")
    public void saveTencentMediaCallbackToTest(@RequestBody IMMixtedFlowCallbackReqVO reqVO) {
        log.info("-------------媒体文件回调---------" + JSON.toJSONString(reqVO));

        // Copies the bound body into a new instance with Spring's BeanUtils, a shallow property
        // copy, so the service gets a separate object from the one logged above.
        IMMixtedFlowCallbackReqVO callbackReqVO = new IMMixtedFlowCallbackReqVO();
        BeanUtils.copyProperties(reqVO, callbackReqVO);
        imCommonService.endMixedFlow2Business(callbackReqVO);
    }

    @PostMapping("/save/group/callback")
    public void saveTencentGroupMsgCallbackToTest(@RequestBody IMTencentCallBackReqVO reqVO) {
        log.info("-------------群聊消息回调---------" + JSON.toJSONString(reqVO));
        testService.saveTencentGroupMsg(reqVO);
    }
}
