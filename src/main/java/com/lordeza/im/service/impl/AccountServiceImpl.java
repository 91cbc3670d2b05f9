/*
 * Spring service that gets a user's SDK account string for an app code by handing both values
 * straight to the mapper, with no logic of its own.
 */
package com.lordeza.im.service.impl;

import com.lordeza.im.repository.mapper.ImAccountMapper;
import com.lordeza.im.service.AccountService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AccountServiceImpl implements AccountService {
    @Autowired
    private ImAccountMapper imAccountMapper;
    /**
     * 1.根据用户Id和应用code决定是否存在社交用户
     *
     * @param userId
     * @param appCode
     */
    @Override
    public String getSdkAccountByUserIdAndAppCode(String userId, String appCode) {
        // Both arguments and the result pass through unchanged, so any null or empty handling
        // rests with the mapper.
        return imAccountMapper.getSdkAccountByUserIdAndAppCode(userId, appCode);
    }
}
