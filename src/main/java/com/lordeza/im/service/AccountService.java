package com.lordeza.im.service;

/**
 * The lookup needs both values, in the order userId then appCode.
 */
public interface AccountService {
    /**
     * 根据userId和appCode获取sdkAccount
     * @param userId
     * @param appCode
     * @return
     */
    String getSdkAccountByUserIdAndAppCode(String userId,String appCode);
}
