package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.config.SnowIdConfig;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.vo.SdkAccountVo;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMApplicationService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.SdkAccountUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IMAccountServiceImpl implements IMAccountService {

    /**
     * lock
     */
    @Autowired
    private RedissonClient redissonClient;

    private static final Logger log = LoggerFactory.getLogger(IMAccountServiceImpl.class);

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private IMApplicationService applicationService;

    @Autowired
    private IMSigService sigService;

    @Autowired
    private SnowIdConfig snowIdConfig;

    @Override
    public ImAccountEntity saveOrQueryAccount(IMSaveAccountBO accountBO) {
        RLock lock = null;
        ImAccountEntity account = null;
        try {
            log.info("saveOrQueryAccount redissonClient ="+redissonClient);
            lock = redissonClient.getLock("im_create_account");
            log.info("saveOrQueryAccount lock ="+lock);
            lock.lock(10, TimeUnit.SECONDS);
            log.info("创建账号获取锁成功 = {} ", lock.getName());
            String appId = accountBO.getAppId();
            String userId = accountBO.getUserId();

            String formNick = accountBO.getFormNick();
            String appCode =  accountBO.getAppCode();

            String headLogo =  accountBO.getHeadLogo();
            account = accountRepository.findByAppIdAndUserId(appId, userId);
            if (account == null) {
                account = new ImAccountEntity();
                account.setAppId(appId);
                account.setFromNick(formNick);
                account.setHeadUrl(headLogo);
                long nextId = snowIdConfig.nextId();

                if (StringUtils.isNotBlank(appCode)){
                    String sdkAccount = SdkAccountUtils.convertSdkAccount(String.valueOf(nextId), appCode);
                    account.setSdkAccount(sdkAccount);
                }else {
                    account.setSdkAccount(userId);
                }

                account.setLineStatus(0);
                account.setUserId(userId);
                accountRepository.saveAndFlush(account);
            } else {
                if (StringUtils.isNotEmpty(formNick) && StringUtils.isNotEmpty(headLogo)) {
                    account.setFromNick(formNick);
                    account.setHeadUrl(headLogo);
                    accountRepository.saveAndFlush(account);
                }
            }
        } catch (Exception e) {
            log.error("保存账号出现异常:{}", e);
        } finally {
            log.info("查询或新增账号执行完毕!");
            try {
                unRedisLock(lock);
            } catch (Exception e) {
                log.info("释放锁失败 {}", e);
            }
        }
        log.info("保存账号完成:{}", account);
        return account;
    }

    @Override
    public ImAccountEntity queryAccountByAppIdAndUserId(String appId, String userId) {
        return accountRepository.findByAppIdAndUserId(appId, userId);
    }

    private void unRedisLock(RLock lock) {
        if (lock != null) {
            if (!lock.isHeldByCurrentThread()) {
                log.warn("redis超时自动释放锁!");
            } else {
                log.info("逻辑执行完成主动释放锁：{}", lock.getName());
                lock.unlock();
            }
        } else {
            log.info("lock对象为空!");
        }

    }

    @Override
    public BaseResponse<Map<String, List<SdkAccountVo>>> querySdkAccountList(Map<String, List<String>> map) {
        log.info("批量查询用户的IM账号信息 入参:{}", JSONObject.toJSONString(map));
        Map<String, List<SdkAccountVo>> sdkAccountMap = new HashMap<>(16);
        if (map.isEmpty()) {
            return BaseResponse.success(sdkAccountMap);
        }
        SdkAccountVo sdkAccountVo;
        // appCode
        Set<String> appCodeSet = map.keySet();
        for (String appCode : appCodeSet) {
            ImApplicationEntity applicationEntity = applicationService.findAppByAppcode(appCode);
            if (applicationEntity == null) {
                sdkAccountMap.put(appCode, null);
                continue;
            }
            // appId
            String appId = applicationEntity.getId();
            List<String> userIdList = map.get(appCode);
            List<SdkAccountVo> list = new ArrayList<>(userIdList.size());
            for (String userId : userIdList) {
                ImAccountEntity imAccount = accountRepository.findByAppIdAndUserId(appId, userId);

                if (imAccount == null) {
                    sdkAccountVo = new SdkAccountVo(userId, "", "");
                    list.add(sdkAccountVo);
                    continue;
                }
                // sig查询
                ImSigEntity imSigEntity = sigService.findSigByAccountId(imAccount.getId());
                if (imSigEntity == null) {
                    sdkAccountVo = new SdkAccountVo(imAccount.getUserId(), imAccount.getSdkAccount(), "");
                    list.add(sdkAccountVo);
                    continue;
                }

                sdkAccountVo = new SdkAccountVo(imAccount.getUserId(), imAccount.getSdkAccount(), imSigEntity.getAccountSig());
                list.add(sdkAccountVo);
            }
            sdkAccountMap.put(appCode, list);
        }
        log.info("批量查询用户的IM账号信息 成功 响应:{}", JSONObject.toJSONString(sdkAccountMap));
        return BaseResponse.success(sdkAccountMap);
    }

}
