package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.SdkAccountVo;

import java.util.List;
import java.util.Map;

/**
 * Lookups here take appId before userId, while AccountService takes userId first. Both are
 * String, so swapped arguments still compile.
 */
public interface IMAccountService {

	/**
	 * 拼接sdkAccount并保存
	 */
	public ImAccountEntity saveOrQueryAccount(IMSaveAccountBO data);

	/**
	 * 根据应用ID和内部用户ID查询账号
	 * @param appId
	 * @param userId
	 * @return
	 */
	public ImAccountEntity queryAccountByAppIdAndUserId(String appId, String userId);

	/**
	 * 批量查询腾讯IM账号
	 */
    BaseResponse<Map<String,List<SdkAccountVo>>> querySdkAccountList(Map<String, List<String>> stringListMap);

    /**
	 * 用于清除IM临时账户相关信息（IMSign和代理关系）
	 * @param accountVO
	 */
    BaseResponse<Object> clearTempAccountInfo(AccountVO accountVO);

    /**
	 * 全平台IM临时账户所有信息(IMSign和账户和代理关系)数据清除
	 */
    String clearAllTempAccountInfo();

    /**
	 * 保存IM账号（使用分布式锁）
	 * @param account 已设置appId、sdkAccount、userId的账号实体
	 * @return 保存后的账号实体（已生成id）
	 */
    ImAccountEntity saveAccount(ImAccountEntity account);

}
