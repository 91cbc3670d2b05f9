package com.lordeza.im.service;

import com.lordeza.im.enums.AppCodeEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaRespVo;

/**
 * Only pushToBusiness reports an outcome, as a Boolean. The other pushes return void, so callers
 * cannot tell whether they succeeded.
 */
public interface IMBusiPushService {

    /**
     * 推送到业务平台
     *
     * @param appCode
     * @param msgType
     * @param sessionId
     * @param userId        消息发送人id
     * @param content
     * @param pushBusiTypeEnum
     */
    Boolean pushToBusiness(AppCodeEnum appCode, PushBusiMsgTypeEnum msgType, String sessionId, String userId, String content, BusiPushTypeEnum pushBusiTypeEnum);


    /**
     * 离线消息推送到业务平台
     * @param sessionId
     * @param userId
     * @param roomId
     * @param content
     */
    void pushOfflineMsg(String sessionId, String userId , String roomId , String content);


    /**
     * Takes the same arguments, in the same order, as pushOfflineMsg: sessionId, userId, roomId,
     * content.
     */
    void pushOfflineMsgV2(String sessionId, String userId , String roomId , String content);

    /**
     * 定时推送接口
     * @return
     */
    String circularPush();

    /**
     * 会话消息记录
     * @param appCode
     * @param sessionId
     * @param userId
     * @param content
     */
    void sessionRecorder(String appCode, String sessionId, String userId, String content, Long sendTime);


    /**
     * 媒体转码结果推送到业务平台
     * @param entity
     * @param busiPushTypeEnu
     */
    void mediaProcessPushToBusiness(ImMediaProcessEntity entity, BusiPushTypeEnum busiPushTypeEnu);
    /**
     * 媒体剪辑完成结果推送到业务平台
     * @param vo
     * @param busiPushTypeEnu
     */
    void editMediaCompletePushToBusiness(IMEditMediaRespVo vo, BusiPushTypeEnum busiPushTypeEnu);

    /**
     * notInteractive is a primitive boolean, so callers must always pass it. The older
     * mediaProcessPushToBusiness has no such flag.
     */
    void mediaProcessPushToBusinessNew(ImMediaProcessEntity entity, BusiPushTypeEnum busiPushTypeEnu, boolean notInteractive);

    void audioProcessPushToBusinessNew(ImMediaProcessEntity entity, BusiPushTypeEnum busiPushTypeEnu, boolean notInteractive);
}
