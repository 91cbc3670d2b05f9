package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.vo.IMBusiDataSyncReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginRspVO;

/**
 * IM业务数据传递服务
 */
public interface IMBusiDataService {

	/**
	 * 保存电子处方申请
	 * @param businessParam IM会话业务数据同步VO
	 * @return Object
	 */
	BaseResponse<Object> saveBusinessApply(IMBusiDataSyncReqVO businessParam);

	/**
	 * 查询用户状态
	 *
	 *
	 * @return
	 */
	BaseResponse<IMQueryUserLoginRspVO> queryUserLogin(IMQueryUserLoginReqVO imQueryUserLoginRequestVO);
}
