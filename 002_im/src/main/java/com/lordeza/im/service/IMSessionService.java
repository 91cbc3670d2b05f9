package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.vo.IMBatchGetSessionReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountRspVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;

import java.util.List;

/**
 * Every method here except findMaxRoomNumAndSave returns a BaseResponse. That one returns the bare
 * entity, so callers get no response code from it.
 */
public interface IMSessionService {
    BaseResponse<Object> saveSingleIMSession(IMSaveSessionReqVO reqVO);

    ImSessionEntity findMaxRoomNumAndSave(IMSaveSessionBO saveSessionBO);

    /**
     * 批量查询sessionId
     * @return
     */
    BaseResponse<List<IMSessionRspVO>> batchGetSession(IMBatchGetSessionReqVO reqVO);


    /**
     * Returns BaseResponse<Object>, so this signature does not fix the type of the status payload.
     */
    BaseResponse<Object> batchGetStatus(IMBatchGetStatusReqVO statusReqVO);


    /**
     * 根据appCode和sessionId获取对方sdkAccount
     */
     BaseResponse<IMQueryTargetSdkAccountRspVO> qeuryTagetSdkAccount(IMQueryTargetSdkAccountReqVO reqVO);

    BaseResponse<Object> updateOnlineStatus(IMUpdateOnlineStatusReqVO updateOnlineStatusReqVO);
}
