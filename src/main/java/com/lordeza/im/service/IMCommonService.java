package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;

/**
 * IM领域通用服务
 */
public interface IMCommonService {
	/**
     * 腾讯混合录制流-开始混合流 或 调用修改布局接口
     * @param startMixedFlowReqVO 开始混合流VO
     * @return Object
     */
	BaseResponse<Object> startMixedFlow(IMStartMixedFlowReqVO startMixedFlowReqVO);

	/**
     * 腾讯混合录制流-结束混合流-通知业务
     * @param mixtedFlowCallbackReqVO 混合流回调参数VO
     */
	void endMixedFlow2Business(IMMixtedFlowCallbackReqVO mixtedFlowCallbackReqVO);
}
