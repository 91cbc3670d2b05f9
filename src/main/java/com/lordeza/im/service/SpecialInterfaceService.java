package com.lordeza.im.service;

import com.lordeza.im.pojo.ConsultationCallbackVideoInfo;

import java.util.List;

/**
 * 特殊业务接口
 */
public interface SpecialInterfaceService {


    /**
     * 【特殊，对名医名方】根据视频会话ID查询回调地址数据
     * @param sessionId
     * @return
     */
    ConsultationCallbackVideoInfo getConsultationCallbackVideoInfoByViewId(String sessionId);

    /**
     * 【特殊，对名医名方】根据视频会话ID查询回调地址数据
     * @param  sessionId
     * @return
     */
    List<ConsultationCallbackVideoInfo> getConsultationCallbackVideoInfoByViewIdNew(String  sessionId);
}
