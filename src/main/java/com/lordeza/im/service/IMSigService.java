package com.lordeza.im.service;

import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImSigEntity;

import java.util.List;

/**
 * IM个人票据服务
 */
public interface IMSigService {

	/**
	 * 保存sig
	 * @param saveSigBO IM保存个人票据BO
	 * @return 个人票据实体
	 */
	ImSigEntity saveSig(IMSaveSigBO saveSigBO);

	/**
	 * 更新腾讯IMsig签名
	 */
	String updateSigJob();

	/**
	 * 根据账号ID查询个人票据实体
	 * @param accountId 账号ID
	 * @return 个人票据实体
	 */
	ImSigEntity findSigByAccountId(String accountId);

	/**
	 * 清除临时个人票据信息
	 * @param id 个人票据ID
	 */
	void deletTempSignInfo(String id);

	/**
	 * 全平台账户IMSign数据清除
	 * @param entities
	 */
    void deleteInBatch(List<ImSigEntity> entities);

	/**
	 * 根据账号ID列表查询个人票据
	 * @param list 账号ID列表
	 * @return
	 */
	List<ImSigEntity> findAllSignByAccountIds(List<String> list);

	/**
	 * 使用分布式锁保存签名信息
	 * @param sigEntity 个人票据实体
	 */
	void saveSigInfo(ImSigEntity sigEntity);
}
