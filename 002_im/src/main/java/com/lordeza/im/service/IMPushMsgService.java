package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;

/**
 * A recall needs roomId as well as sessionId. All three methods return BaseResponse<Object>, so
 * the payload type is not checked at compile time.
 */
public interface IMPushMsgService {

    /**
     * 单发消息
     * @param reqVO
     * @return
     */
    BaseResponse<Object> pushSingleMsg(PushSingleMsgReqVO reqVO);

    /**
     * 群发消息
     * @param reqVO
     * @return
     */
    BaseResponse<Object> pushGroupMsg(PushGroupMsgReqVO reqVO);


    /**
     * 推送撤回消息
     */
    BaseResponse<Object> pushRecallMsg(String sessionId, String fromAccount, String msgKey ,String roomId, String content);
}
