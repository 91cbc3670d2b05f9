/*
 * Service contract for media work: editing media, handling video-transcode callbacks passed as a
 * fastjson object, generating upload URLs by operation type, and saving process records.
 */
package com.lordeza.im.service;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaReqVo;

public interface MediaProcessService {

    /**
     * 媒体编辑
     * @param request
     * @return
     */
    BaseResponse<Object> EditMedia(IMEditMediaReqVo request);

    /**
     * 回调处理视频转码任务
     * @param object
     */
    BaseResponse<Object> callbackProcessVideo(JSONObject object);

    /**
     * 媒体上传，上传URL生成
     * @param operateType,entity
     */
    BaseResponse<Object> mediaTranscode(String operateType,ImMediaProcessEntity entity);

    /**
     * 保存
     * @param entity
     * @return
     */
    BaseResponse<Object> save(ImMediaProcessEntity entity);

    /**
     * Takes no arguments and returns a plain String rather than the BaseResponse used by the other
     * methods.
     */
    String uploadAudioMsg();
}
