package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.IMQueryMsgReqVO;
import com.lordeza.im.pojo.vo.IMQueryNoReadMsgReqVO;
import com.lordeza.im.pojo.vo.IMRecallMsgReqVO;
import com.lordeza.im.pojo.vo.IMSingleMsgResultVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.tencentVo.IMC2cMsgBeforeSendCallbackRespVO;

import java.util.List;

/**
 * IM消息服务
 */
public interface IMMsgService {
    /**
     * 腾讯C2C消息发送前回调服务
     * @param c2cMsgBeforeSendCallbackReqVO 腾讯C2C消息发送前回调请求VO
     * @return IMC2cMsgBeforeSendCallbackRespVO
     */
    IMC2cMsgBeforeSendCallbackRespVO tencentC2CMsgSendBefore(IMTencentCallBackReqVO c2cMsgBeforeSendCallbackReqVO);

    /**
     * 保存腾讯C2C消息
     * @param tencentMsg 腾讯C2C消息
     */
    void saveTencentC2CMsg(IMTencentCallBackReqVO tencentMsg);

    /**
     * 更新用户在线状态
     * @param stateChangeCallbackReqVO 腾讯状态变更回调VO
     */
    void updateAccountLineStatus(IMTencentCallBackReqVO stateChangeCallbackReqVO);

    /**
     * 保存腾讯群消息
     * @param groupMsgSendCallbackReqVO 腾讯群消息发送后回调VO
     */
    void saveTencentGroupMsg(IMTencentCallBackReqVO groupMsgSendCallbackReqVO);

    /**
     * 获取腾讯IM消息记录
     * @param imQueryMsgRequestVO 腾讯查询消息请求VO
     * @return List<IMSingleMsgResultVO>
     */
    BaseResponse<List<IMSingleMsgResultVO>> getImMsg(IMQueryMsgReqVO imQueryMsgRequestVO);

    /**
     * 查询消息未读条数
     * @param imQueryNoReadMsgRequestVO
     * @return
     */
    BaseResponse<List<IMSingleMsgResultVO>> queryImNoReadMsg(IMQueryNoReadMsgReqVO imQueryNoReadMsgRequestVO);

    /**
     * 撤回IM消息
     * @param imRecallMsgRequestVO 撤回IM消息请求VO
     * @return Object
     */
    BaseResponse<Object> recallImMsg(IMRecallMsgReqVO imRecallMsgRequestVO);

    /**
     * 清除上周单聊关系信息（jskf会话、成员、消息、单聊关系）
     * @return 执行结果
     */
    String clearSingleRelationInfo();
}
