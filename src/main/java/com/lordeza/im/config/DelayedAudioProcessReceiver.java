/*
 * Consumes file ids from the delayed audio queue and looks up the mixed-flow record and the media
 * process record for each id. It then checks whether another mixed-flow record of the same session
 * falls in that media process time window. A transcode push goes out only when none does. Either
 * way, updateImMixtedFlowInfo stamps the file's row with a pushed or not-pushed flag, and every
 * delivery is acknowledged manually.
 */
package com.lordeza.im.config;

import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.CallBackBusinessEnum;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.repository.mapper.ImMediaProcessMapper;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.IMBusiPushService;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DelayedAudioProcessReceiver {
    private static final Logger log = LoggerFactory.getLogger(DelayedAudioProcessReceiver.class);
    @Autowired
    private ImMixtedFlowMapper imMixtedFlowMapper;
    @Autowired
    private ImMediaProcessMapper imMediaProcessMapper;
    @Autowired
    private IMBusiPushService imBusiPushService;

    /**
     * 音频处理下载延迟通知，处理完成后总是确认消息
     */
    @RabbitHandler
    @RabbitListener(queues = RabbitMqConfig.DELAYED_QUEUE_NAME, ackMode = "MANUAL")
    public void process(String fileId, Channel channel, Message message) throws IOException {
        // In MANUAL ack mode nothing is acknowledged unless the finally block below reaches
        // basicAck.
        try {
            log.info("========fileId:{}=========", fileId);
            //1.根据fileId获取相关音频信息
            IMMixtedFlowEntity audioEntity = imMixtedFlowMapper.findOneByFileId(fileId);
            log.info("----uploadAudioMsg--audioEntity:{}",audioEntity);
            // If either lookup returns null, the getters below throw NullPointerException; the
            // catch logs it and the message is still acknowledged, so that file id is not retried.
            ImMediaProcessEntity imMediaProcessEntity = imMediaProcessMapper.selectByFileId(fileId);
            log.info("----uploadAudioMsg--imMediaProcessEntity:{}",imMediaProcessEntity);
            //2.根据源音频信息查询NewSessionId
            String sessionId = audioEntity.getSessionId();
            Long startTime = imMediaProcessEntity.getStartTime();
            Long endTime = imMediaProcessEntity.getEndTime();
            log.info("----uploadAudioMsg--sessionId:{},-----startTime:{},-----endTime:{}", sessionId, startTime, endTime);
            // The window comes from the media process record; a non-null result means the session
            // already has a record in that range, so the download notice is skipped.
            IMMixtedFlowEntity imMixtedFlowEntity = imMixtedFlowMapper.selectByOneSession(sessionId, startTime, endTime);
            log.info("----uploadAudioMsg--imMixtedFlowEntity:{}",imMixtedFlowEntity);
            //3.判断该时间段内是否已经存在NewSessionId
            if(imMixtedFlowEntity == null){
                //4.新的NewSessionId 通知下载并将回调标记更新为已推送
                imBusiPushService.audioProcessPushToBusinessNew(imMediaProcessEntity, BusiPushTypeEnum.MEDIA_TRANSCODE, true);
                // The flag is written only after the push call returns, so a throwing push leaves
                // the row's previous flag in place.
                updateImMixtedFlowInfo(fileId, CallBackBusinessEnum.STATUS_PUSH.getValue());
            }else {
                //5.已经存在NewSessionId 不通知下载，回调标记更新为未推送
                updateImMixtedFlowInfo(fileId, CallBackBusinessEnum.STATUS_NO_PUSH.getValue());
            }

            log.info("----uploadAudioMsg--\u65b9\u6cd5\u5b8c\u6210");
        } catch (Exception e) {
            log.info("---------mq\u6d88\u8d39\u5f02\u5e38---------", e);
        }finally {
            // multiple=false confirms only this delivery tag, and it also runs after exceptions,
            // so a failed message is not redelivered.
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        }
    }

    /**
     * 更新业务服务回调标记状态
     */
    public void updateImMixtedFlowInfo(String fileId, String callBackBusiness){
        // Reloads the row by file id, overwrites the flag and update time, and writes the whole
        // entity back; a missing row throws NullPointerException at the setter.
        IMMixtedFlowEntity imMixtedFlow = imMixtedFlowMapper.findOneByFileId(fileId);
        log.info("----uploadAudioMsg--imMixtedFlow:{}",imMixtedFlow);
        imMixtedFlow.setCallBackBusiness(callBackBusiness);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        imMixtedFlow.setUpdateDateTime(sdf.format(new Date()));
        imMixtedFlowMapper.update(imMixtedFlow);
    }

}
