package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;

/**
 * IM消息推送服务
 */
public interface IMPushMsgService {
	/**
	 * 推送单聊腾讯IM消息
	 * @param param 单聊腾讯IM请求参数
	 */
	BaseResponse<Object> pushSingleMsg(PushSingleMsgReqVO param);

	/**
	 * 推送单聊腾讯IM用户消息（文本元素+自定义元素，不入库）
	 * @param param 单聊腾讯IM请求参数
	 */
	BaseResponse<Object> pushSingleUserMsg(PushSingleMsgReqVO param);

	/**
	 * 推送群聊腾讯IM消息
	 * @param param 群聊腾讯IM消息VO
	 */
	BaseResponse<Object> pushGroupMsg(PushGroupMsgReqVO param);

	/**
	 * 推送腾讯IM灰色消息
	 * @param sdkAccount  主动撤回方sdkAccount
	 * @param busiCode    业务码
	 * @param treatmentId 就诊ID
	 * @return
	 */
	BaseResponse<Object> pushRecallMsg(String sdkAccount, String busiCode, String treatmentId, String clientMsgId);


}
