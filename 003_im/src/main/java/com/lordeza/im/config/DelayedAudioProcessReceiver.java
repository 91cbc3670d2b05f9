package com.lordeza.im.config;

import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.CallBackBusinessEnum;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.repository.mapper.ImMediaProcessMapper;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.IMBusiPushService;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Consumes file ids from the delayed audio queue. It pushes the transcode result to the business
 * side only when no mixed-flow record of the same session falls in the media-process time window.
 */
@Component
public class DelayedAudioProcessReceiver {

    private static final Logger log = LoggerFactory.getLogger(DelayedAudioProcessReceiver.class);
    @Autowired
    private ImMixtedFlowMapper imMixtedFlowMapper;
    @Autowired
    private ImMediaProcessMapper imMediaProcessMapper;
    @Autowired
    private IMBusiPushService imBusiPushService;

    @RabbitListener(queues = RabbitMqConfig.DELAYED_QUEUE_NAME)
    @RabbitHandler
    public void process(String fileId) {
        try {
            log.info("=========================fileId: " + fileId);
            //1.第一次查询混流记录表
            IMMixtedFlowEntity audioEntity = imMixtedFlowMapper.findOneByFileId(fileId);
            log.info("----uploadAudioMsg--" + "audioEntity:{}", audioEntity);
            //2.再去查询media_process 表查询对应的开始结束时间，并根据该时间去查询混流记录表
            ImMediaProcessEntity imMediaProcessEntity = imMediaProcessMapper.selectByFileId(fileId);
            log.info("----uploadAudioMsg--" + "imMediaProcessEntity:{}", imMediaProcessEntity);
            // Both lookups are used without null checks, so a file id with no record throws here
            // and the catch below only logs it.
            String sessionId = audioEntity.getSessionId();
            Long startTime = imMediaProcessEntity.getStartTime();
            Long endTime = imMediaProcessEntity.getEndTime();
            log.info("----uploadAudioMsg--" + "sessionId:{},-----startTime:{},-----endTime:{}", sessionId, startTime, endTime);
            IMMixtedFlowEntity imMixtedFlowEntity = imMixtedFlowMapper.selectByOneSession(sessionId, startTime, endTime);
            log.info("----uploadAudioMsg--" + "imMixtedFlowEntity:{}", imMixtedFlowEntity);
            // No overlapping mixed-flow record means push and mark STATUS_PUSH. Otherwise only
            // mark STATUS_NO_PUSH.
            if (imMixtedFlowEntity == null) {
                //推送业务，修改回调业务
                imBusiPushService.audioProcessPushToBusinessNew(imMediaProcessEntity, BusiPushTypeEnum.MEDIA_TRANSCODE, true);
                // Runs after the push, so a push that throws leaves the status unchanged.
                updateImMixtedFlowInfo(fileId, CallBackBusinessEnum.STATUS_PUSH.getValue());
            } else {
                updateImMixtedFlowInfo(fileId, CallBackBusinessEnum.STATUS_NO_PUSH.getValue());
            }
            log.info("----uploadAudioMsg--" + "方法完成");
        } catch (Exception e) {
            log.info("---------mq消费异常---------", e);
        }
    }

    /**
     * 修改混流表的回调信息
     *
     * @param fileId
     * @param callBackBusiness
     */
    public void updateImMixtedFlowInfo(String fileId, String callBackBusiness) {
        //获取混流视频记录对象
        IMMixtedFlowEntity imMixtedFlow = imMixtedFlowMapper.findOneByFileId(fileId);
        // Reloads the record by fileId rather than reusing the caller's copy. A missing record
        // throws on the next line.
        log.info("----uploadAudioMsg--" + "imMixtedFlow:{}", imMixtedFlow);
        //修改状态
        imMixtedFlow.setCallBackBusiness(callBackBusiness);
        //修改时间
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // A new SimpleDateFormat is made per call because the class is not thread-safe. The time
        // uses the JVM default zone, in the form "yyyy-MM-dd HH:mm:ss".
        imMixtedFlow.setUpdateDateTime(format.format(new Date()));
        imMixtedFlowMapper.update(imMixtedFlow);
    }

}
