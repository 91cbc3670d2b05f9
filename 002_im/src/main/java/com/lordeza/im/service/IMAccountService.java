package com.lordeza.im.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.vo.SdkAccountVo;

import java.util.List;
import java.util.Map;

/**
 * In queryAccountByAppIdAndUserId the user account comes first and appCode second, the opposite of
 * the order in the method name.
 */
public interface IMAccountService {

    /**
     * 保存/查询im账户信息
     * @param saveAccountBO
     * @return
     */
    ImAccountEntity saveOrQueryAccount(IMSaveAccountBO saveAccountBO);

    /**
     * 根据appid和userid查询IM账户信息
     * @param userAccount
     * @param appCode
     * @return
     */
    ImAccountEntity queryAccountByAppIdAndUserId(String userAccount, String appCode);

    BaseResponse<Map<String, List<SdkAccountVo>>> querySdkAccountList(final Map<String,List<String>> params);
}
