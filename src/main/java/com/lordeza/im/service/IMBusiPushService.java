package com.lordeza.im.service;

import com.lordeza.im.enums.AppCodeEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaRespVo;

/**
 * pushToBusiness returns a boxed Boolean, so compare it with Boolean.TRUE.equals; unboxing a null
 * result throws NullPointerException. The pushOfflineMsg variants share one signature, so the
 * method name alone picks the variant.
 */
public interface IMBusiPushService {

    /**
     * 推送给业务应用
     * @param msgType
     * @param businessCode
     * @param treatmentId
     * @return
     */
    public Boolean pushToBusiness(AppCodeEnum appCodeEnum, PushBusiMsgTypeEnum msgType, String businessCode,
                           String treatmentId, BusiPushTypeEnum busiPushTypeEnum);

    /**
     * 推送给业务离线消息
     * @param toAccount
     * @param businessCode
     * @param treatmentId
     */
    public void pushOfflineMsg(String toAccount, String businessCode,
                           String treatmentId);

    /**
     *  附带失败重发次数信息  推送给业务离线消息
     * @param toAccount
     * @param busiCode
     * @param treatmentId
     */
    public void pushOfflineMsgV2(String toAccount, String busiCode,
                               String treatmentId);


    /**
     *  开启轮询机制----定时任务
     * @return
     */
    public String circularPush();


    /**
     * 【通知电子胶片平台】记录数据
     * @param fromAccount
     * @param toAccount
     * @param businessCode
     * @param treatmentId
     * @param msgTime
     */
    void sessionRecorder(String fromAccount, String toAccount, String businessCode, String treatmentId, Long msgTime);


    /**
     * 异步处理媒体转码消息推送
     * @param mediaProcessEntity
     * @param busiPushTypeEnum
     */
    void mediaProcessPushToBusiness(ImMediaProcessEntity mediaProcessEntity, BusiPushTypeEnum busiPushTypeEnum);

    /**
     * 异步处理视频编辑消息推送
     * @param editMediaRespVo
     * @param busiPushTypeEnum
     */
    void editMediaCompletePushToBusiness(IMEditMediaRespVo editMediaRespVo, BusiPushTypeEnum busiPushTypeEnum);


    /**
     * 异步处理消息推送-消息携带处理参数
     * @param entity
     * @param busiPushTypeEnum
     * @param isService
     */
    void mediaProcessPushToBusinessNew(ImMediaProcessEntity entity, BusiPushTypeEnum busiPushTypeEnum, boolean isService);


    /**
     * Uses the same argument order as mediaProcessPushToBusinessNew. isService is a primitive and
     * cannot be null, unlike the entity argument.
     */
    void audioProcessPushToBusinessNew(ImMediaProcessEntity editMediaAudioInfo, BusiPushTypeEnum busiPushTypeEnum, boolean isService);


    /**
     * 推送未读消息提醒给业务应用（单聊消息入库后，按推送配置推送）
     * @param busiCode
     * @param busiPushTypeEnum
     * @param msgEntity 已保存的单聊消息
     */
    void pushUnreadMsg(String busiCode, BusiPushTypeEnum busiPushTypeEnum, ImMessageEntity msgEntity);
}
