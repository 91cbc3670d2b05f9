/*
 * Builds the RabbitMQ listener container for the IM queue and routes each delivery, by the routing
 * key it arrived with, to a session, message, business-data, mixed-flow or media service. The body
 * is decoded as UTF-8 JSON and parsed into the request type that key expects. Messages are
 * consumed one at a time with manual acknowledgement, and every delivery is acknowledged whether
 * its handler succeeds or throws.
 */
package com.lordeza.im.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.pojo.vo.IMBusiDataSyncReqVO;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.service.IMBusiDataService;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.service.IMMsgService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.service.MediaProcessService;
import com.rabbitmq.client.Channel;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.listener.api.ChannelAwareMessageListener;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

@Component
public class RabbitMqLisenter {

    private static final Logger log = LoggerFactory.getLogger(RabbitMqLisenter.class);

    @Autowired
    private MediaProcessService mediaProcessService;
    @Autowired
    private IMSessionService imSessionService;
    @Autowired
    private IMMsgService imMsgService;
    @Autowired
    private IMBusiDataService busiDataService;
    @Autowired
    private IMCommonService imCommonService;

    /**
     * Injected by bean name rather than by type, and this is the only queue the container listens
     * on.
     */
    @Resource(name = "queue")
    private Queue imQueue;

    @Resource(name = "connectionFactory")
    private ConnectionFactory mqConnectionFactory;

    /**
     * Exposed as a bean so Spring's lifecycle starts the container along with the context.
     */
    @Bean()
    public SimpleMessageListenerContainer messageContainer() {
        SimpleMessageListenerContainer container = new SimpleMessageListenerContainer(mqConnectionFactory);
        container.setQueues(imQueue);
        // Exposing the listener channel lets the handler acknowledge on the same channel the
        // delivery came from, which manual mode relies on.
        container.setExposeListenerChannel(true);
        // One consumer with a maximum of one means handlers run serially in queue order, never in
        // parallel.
        container.setMaxConcurrentConsumers(1);
        container.setConcurrentConsumers(1);
        // In manual mode the broker holds each delivery as unacknowledged until basicAck is called
        // in the handler below.
        container.setAcknowledgeMode(AcknowledgeMode.MANUAL);
        container.setMessageListener(new ChannelAwareMessageListener() {

            @Override
            public void onMessage(Message message, Channel channel) throws Exception {
                String data = new String(message.getBody(),"UTF-8");
                // Dispatch depends only on this key, never on fields inside the body.
                String routeKey = message.getMessageProperties().getReceivedRoutingKey();
                log.info("这是data数据:{} --- 这是routeKey---{}",data,routeKey);
                try{
                    // The first six keys compare case-sensitively, while the mixed-flow and media
                    // keys use equalsIgnoreCase, so a key such as
                    // IM.MSG.ROUTEKEY.TRANSCODECOMPLETE still matches.
                    if("im.msg.single.session.msg".equals(routeKey)){//单聊对话
                        IMSaveSessionReqVO reqVO = JSON.parseObject(data,IMSaveSessionReqVO.class);
                        //保存单聊在系统内生成一个会话记录
                        imSessionService.saveSingleIMSession(reqVO);
                    }else if("im.msg.c2c.msg".equals(routeKey)){//单聊消息
                        // C2C messages, state changes and group messages all parse to the same
                        // callback request type, and each goes to a different message-service
                        // method.
                        IMTencentCallBackReqVO reqVO = JSON.parseObject(data,IMTencentCallBackReqVO.class);
                        //回调保存c2c消息数据
                        imMsgService.saveTencentC2CMsg(reqVO);
                    }else if("im.msg.changestate".equals(routeKey)){//状态回调
                        IMTencentCallBackReqVO reqVO = JSON.parseObject(data,IMTencentCallBackReqVO.class);
                        imMsgService.updateAccountLineStatus(reqVO);
                    }else if("im.msg.group.msg".equals(routeKey)){//群消息
                        log.info("=========im.msg.group.msg进行解析=========");
                        IMTencentCallBackReqVO vo = JSON.parseObject(data,IMTencentCallBackReqVO.class);
                        log.info("=========im.msg.group.msg解析成功=========");
                        //保存群消息内容
                        imMsgService.saveTencentGroupMsg(vo);
                    }else if("im.msg.group.create.msg".equals(routeKey)){//群创建
                        IMTencentCallBackReqVO vo = JSON.parseObject(data,IMTencentCallBackReqVO.class);
                    }else if("im.msg.busiapplymsg".equals(routeKey)){//业务数据中间接口
                        // Business application data is saved through the business-data service.
                        IMBusiDataSyncReqVO reqVO = JSON.parseObject(data,IMBusiDataSyncReqVO.class);
                        busiDataService.saveBusinessApply(reqVO);
                    }else if("im.msg.mixted.flow.video.end".equalsIgnoreCase(routeKey)){
                        // End-of-mixed-flow video callbacks go to endMixedFlow2Business on the
                        // common service.
                        IMMixtedFlowCallbackReqVO reqVO = JSON.parseObject(data,IMMixtedFlowCallbackReqVO.class);
                        imCommonService.endMixedFlow2Business(reqVO);
                    }else if("im.msg.routeKey.editMediaComplete".equalsIgnoreCase(routeKey)){
                        // All three media keys parse to a generic JSONObject and call the same
                        // callbackProcessVideo, so any difference between these callbacks has to
                        // be read from the body.
                        JSONObject reqVO = JSON.parseObject(data,JSONObject.class);
                        mediaProcessService.callbackProcessVideo(reqVO);
                    }else if("im.msg.routeKey.procedureStateChanged".equalsIgnoreCase(routeKey)){
                        JSONObject reqVO = JSON.parseObject(data,JSONObject.class);
                        log.info("mq  视频流回调处理-->");
                        mediaProcessService.callbackProcessVideo(reqVO);
                    }else if("im.msg.routeKey.transcodeComplete".equalsIgnoreCase(routeKey)){
                        JSONObject reqVO = JSON.parseObject(data,JSONObject.class);
                        mediaProcessService.callbackProcessVideo(reqVO);
                    }else {
                        // Unrecognised keys are logged and then still acknowledged, so they leave
                        // the queue unprocessed.
                        log.info("无法识别的routeKey = {}", routeKey);
                    }
                    //mq手动应答
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(),false);
                }catch (Exception e){
                    // Parse and service exceptions are logged with their message only. The
                    // acknowledgement after this passes multiple=true, which acknowledges this
                    // delivery and every earlier unacknowledged one on the channel, so a failed
                    // message is not redelivered.
                    log.info("mq监听处理  异常"+ e.getMessage());
                    //异常时也进行应答
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(),true);
                }
            }

        });
        return container;
    }

}
