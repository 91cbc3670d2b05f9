/*
 * Receives callback jobs from a RabbitMQ queue and calls the business URL each job names, by POST
 * or GET. When the JSON reply carries code "1", it saves a push log. Every delivery is
 * acknowledged manually in a finally block. On failure the job is republished through
 * RabbitProduct under one of eight delayed routing keys. The stage is the TTL itself: each retry
 * carries the next RetryCountConstant as its expiration, and if the expired message is
 * dead-lettered back here, x-death's original-expiration selects the following stage.
 */
package com.lordeza.im.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.common.RetryCountConstant;
import com.lordeza.im.pojo.entity.IMBusiPushLogEntity;
import com.lordeza.im.repository.ImBusiPushLogRepository;
import com.lordeza.im.util.RestTemplateUtils;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.messaging.handler.annotation.Headers;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.stereotype.Component;

/**
 * @Description: 用来监听队列消息
 */
@SuppressWarnings("ALL")
@Component
public class RabbitConsumer {

    private static final Logger log = LoggerFactory.getLogger(RabbitConsumer.class);

    /**
     * Used only by retryNotify, to republish a failed job with a delay.
     */
    @Autowired
    private RabbitProduct rabbitProduct;
    /**
     * Used only by savePushLog to store the outcome of a job.
     */
    @Autowired
    private ImBusiPushLogRepository busiPushLogRepository;


    /**
     * With ackMode MANUAL the container does not acknowledge for this listener; notifyServiceOrder
     * does so itself in its finally block.
     */
    @RabbitListener(queues = {"ehos-im-queueA-new"}, ackMode = "MANUAL")
    public void listen(@Payload RabbitInfo rabbitInfo, @Headers Map<String,Object> headers, Channel channel, Message message) throws IOException {
        notifyServiceOrder(rabbitInfo,headers,channel,message);
    }

    public void notifyServiceOrder(@Payload RabbitInfo rabbitInfo,@Headers Map<String,Object> headers, Channel channel, Message message) throws IOException {
        // Stays "0" for a first delivery that has no x-death header. retryNotify matches this
        // string against each RetryCountConstant, so a value equal to none of them ends the chain
        // with no retry and no log.
        String originalExpiration= "0";
        try {
            log.info("rabbit即时队列监听到消息{}"
                    ,JSONObject.toJSONString(rabbitInfo));

            // The broker adds x-death when it dead-letters a message. Entry 0 is the most recent
            // dead-lettering, whose original-expiration is the TTL the message was published with.
            List<Map<String, Object>> xDeath = (List<Map<String, Object>>) headers.get("x-death");
            if (xDeath != null){
                if (!xDeath.isEmpty()) {
                    Map<String, Object> entrys = xDeath.get(0);
                    // If the original-expiration key is missing, toString throws before the
                    // assignment; the catch logs it and the retry still runs with the default "0".
                    originalExpiration = entrys.get("original-expiration").toString();
                    log.info("业务回调异常重试时间为:{}",originalExpiration);
                }
            }

            String notifyRestVo = rabbitInfo.getNotifyReqVo();
            String type = rabbitInfo.getType();

            log.info("开始调用业务接口做结果通知,url={},请求参数{}", rabbitInfo.getUrl(), notifyRestVo);

            JSONObject param = JSONObject.parseObject(notifyRestVo);
            // 调用远程服务
            String result = "";
            // Only "post" and "get", in any case, make a call. Any other type leaves result empty,
            // which cannot yield code "1", so the job goes to retry either by the null check
            // failing or by an exception.
            if("post".equalsIgnoreCase(type)){
                result = RestTemplateUtils.post(rabbitInfo.getUrl(),param, MediaType.APPLICATION_JSON_UTF8);
            }else if("get".equalsIgnoreCase(type)){
                result = RestTemplateUtils.get(rabbitInfo.getUrl(),param);
            }

            log.info("业务服务回调返回结果：result{}",result);

            if(null != result){
                JSONObject respResult = JSONObject.parseObject(result);
                if(null != respResult.getString("code")){
                    // Only a response whose code is "1" (a business system's success, as in
                    // pushToBusiness) counts as delivered. Anything else falls through to a retry.
                    if("1".equals(respResult.getString("code"))){
                        //记录业务服务回调成功日志
                        log.info("记录业务服务回调成功:url={},请求参数{}", rabbitInfo.getUrl(), notifyRestVo);
                        // The response goes in notifyRestVo, which savePushLog stores as the result
                        // beside the request (notifyReqVo).
                        rabbitInfo.setNotifyRestVo(result);
                        savePushLog(rabbitInfo);
                        // Returning here skips retryNotify, but the finally block still
                        // acknowledges the delivery first.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            // 业务处理异常记录为异常消息
            log.error("业务服务回调返回异常，异常原因{},异常信息",e.getMessage(),e);
        } finally {
            // multiple=false acknowledges only this delivery tag. It runs on success, failure and
            // exception alike, so the broker does not redeliver the original; a retry is a new
            // message published by retryNotify.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        }
        // 回调未成功时在确认消息后进入重试
        retryNotify(rabbitInfo,originalExpiration);
    }

    /**
     * Maps the current stage to the next publish: ZERO goes to pushB with ONE, ONE to pushC with
     * TWO, and so on until SEVEN goes to pushJ with EIGHT. Counting the first call, a job gets
     * nine attempts, eight of them retries. A failed publish is only logged.
     */
    public void retryNotify(RabbitInfo rabbitInfo, String originalExpiration) {
        try {
            // 判断重试次数
            if(originalExpiration.equals(RetryCountConstant.ZERO_TIMES.toString())){
                log.info("------------业务服务回调第一次重试-----------");
                rabbitProduct.pushB(rabbitInfo,RetryCountConstant.ONE_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.ONE_TIMES.toString())){
                log.info("------------业务服务回调第二次重试-----------");
                rabbitProduct.pushC(rabbitInfo,RetryCountConstant.TWO_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.TWO_TIMES.toString())){
                log.info("------------业务服务回调第三次重试-----------");
                rabbitProduct.pushD(rabbitInfo,RetryCountConstant.THREE_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.THREE_TIMES.toString())){
                log.info("------------业务服务回调第四次重试-----------");
                rabbitProduct.pushE(rabbitInfo,RetryCountConstant.FOUR_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.FOUR_TIMES.toString())){
                log.info("------------业务服务回调第五次重试-----------");
                rabbitProduct.pushF(rabbitInfo,RetryCountConstant.FIVE_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.FIVE_TIMES.toString())){
                log.info("------------业务服务回调第六次重试-----------");
                rabbitProduct.pushG(rabbitInfo,RetryCountConstant.SIX_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.SIX_TIMES.toString())){
                log.info("------------业务服务回调第七次重试-----------");
                rabbitProduct.pushH(rabbitInfo,RetryCountConstant.SEVEN_TIMES);
            }
            if(originalExpiration.equals(RetryCountConstant.SEVEN_TIMES.toString())){
                log.info("------------业务服务回调第八次重试-----------");
                rabbitProduct.pushJ(rabbitInfo,RetryCountConstant.EIGHT_TIMES);
            }
            // EIGHT_TIMES is the final stage: nothing is republished, and a log is saved with a
            // fixed failure text in place of a reply.
            if(originalExpiration.equals(RetryCountConstant.EIGHT_TIMES.toString())){
                log.info("------------业务服务回调失败记录-----------");
                rabbitInfo.setNotifyRestVo("业务请求回调9次都失败的！！！");
                savePushLog(rabbitInfo);
                log.info("----------------业务服务回调 重试结束--------------------");
            }
        } catch (Exception e) {
            // 业务处理异常记录为异常消息
            log.error("重试机制返回异常，异常原因{},异常信息",e.getMessage(),e);
        }

    }

    /**
     * 记录业务回调日志
     * @param rabbitInfo
     */
    public void savePushLog(RabbitInfo rabbitInfo){
        // Builds a new entity on each call, holding the URL, the request JSON, and either the
        // reply (on success) or the fixed failure text (after the last retry), stamped with the
        // current time.
        IMBusiPushLogEntity pushLog = new IMBusiPushLogEntity();
        pushLog.setUrl(rabbitInfo.getUrl());
        pushLog.setRequestParams(rabbitInfo.getNotifyReqVo());
        pushLog.setResponseResult(rabbitInfo.getNotifyRestVo());
        pushLog.setCreateDateTime(new Date());
        busiPushLogRepository.save(pushLog);
    }
}
