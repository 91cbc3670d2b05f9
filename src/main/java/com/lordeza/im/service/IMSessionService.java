package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.vo.IMBatchGetSessionReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountRspVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;

import java.util.List;

/**
 * 腾讯会话服务
 */
public interface IMSessionService {
	/**
	 * 保存单个会话信息
	 * @param saveSessionRequestVO 保存会话请求VO
	 * @return ImSessionEntity
	 */
	ImSessionEntity saveSingleIMSession(IMSaveSessionReqVO saveSessionRequestVO);

	/**
	 * 查询最大room_num并保存
	 * @param saveSessionBO 保存会话BO
	 * @return ImSessionEntity
	 */
	ImSessionEntity findMaxRoomNumAndSave(IMSaveSessionBO saveSessionBO);

	/**
	 * 批量获取聊天会话
	 * @param batchGetSessionRequestVO 批量获取会话请求VO
	 * @return List<IMSessionRspVO>
	 */
	BaseResponse<List<IMSessionRspVO>> batchGetSession(IMBatchGetSessionReqVO batchGetSessionRequestVO);

	/**
	 * 获取好友在线状态
	 * @param friendStatusRequestVO 获取好友在线状态请求VO
	 * @return Object
	 */
    BaseResponse<Object> batchGetStatus(IMBatchGetStatusReqVO friendStatusRequestVO);

	/**
	 * 查询目标用户的单聊腾讯IM标识
	 * @param query 查询目标用户的单聊腾讯IM标识请求VO
	 * @return IMQueryTargetSdkAccountRspVO
	 */
    BaseResponse<IMQueryTargetSdkAccountRspVO> qeuryTagetSdkAccount(IMQueryTargetSdkAccountReqVO query);

    /**
     * 更新单个人在线状态，用于手工刷新
     * @param findOneUserStatus
     * @return
     */
    BaseResponse<Object> updateOnlineStatus(IMUpdateOnlineStatusReqVO findOneUserStatus);

	/**
	 * 保存单个新会话信息（jskf表）
	 * @param saveSessionRequestVO 保存会话请求VO
	 * @return ImSessionJskfEntity
	 */
	ImSessionJskfEntity saveNewSingleIMSession(IMSaveSessionReqVO saveSessionRequestVO);

	/**
	 * 加锁保存会话
	 * @param session 会话实体
	 */
	void saveMaxRoomNumAndSave(ImSessionEntity session);

	/**
	 * 加锁保存jskf会话
	 * @param session jskf会话实体
	 */
	void saveJskfMaxRoomNumAndSave(ImSessionJskfEntity session);

	/**
	 * 查询历史会话中目标用户的单聊腾讯IM标识
	 * @param query 查询目标用户的单聊腾讯IM标识请求VO
	 * @return IMQueryTargetSdkAccountRspVO
	 */
	BaseResponse<IMQueryTargetSdkAccountRspVO> getHistoryTargetSdkAccount(IMQueryTargetSdkAccountReqVO query);
}
