/*
 * Manages IM accounts per application: it creates or reuses one account for each app and user,
 * reports accounts with their signatures in bulk, and deletes temporary accounts together with
 * their signatures. saveOrQueryAccount and saveAccount both take the Redisson lock
 * "im_create_account" and look up the row by appId and userId before inserting, so callers holding
 * the lock cannot insert the same account twice. unRedisLock is the shared release step for both.
 * Signature rows are read and removed through IMSigService, and app codes are resolved through
 * IMApplicationService.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.config.SnowIdConfig;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.SdkAccountVo;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMApplicationService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.SdkAccountUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.persistence.criteria.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IMAccountServiceImpl implements IMAccountService {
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

    /**
     * 1.根据用户Id和应用Id决定是否存在社交用户
     *
     * @param accountBO
     * @return ImAccountEntity
     */
    @Override
    public ImAccountEntity saveOrQueryAccount(IMSaveAccountBO accountBO) {
        RLock lock = null;
        ImAccountEntity account = null;
        try {
            log.info("saveOrQueryAccount redissonClient ={}", redissonClient);
            lock = redissonClient.getLock("im_create_account");
            log.info("saveOrQueryAccount lock ={}", lock);
            // The lock has a 10-second lease. If the work runs longer, Redisson releases it
            // automatically and another caller may enter, so the lookup and insert below are only
            // serialized within that window.
            lock.lock(10, TimeUnit.SECONDS);
            log.info("创建账号获取锁成功 = {} ", lock.getName());
            String appId = accountBO.getAppId();
            String userId = accountBO.getUserId();
            String formNick = accountBO.getFormNick();
            String appCode = accountBO.getAppCode();
            String headLogo = accountBO.getHeadLogo();
            // The existence check runs under the lock, so a concurrent caller waits here and then
            // finds the row this caller inserted instead of creating a second account.
            account = accountRepository.findByAppIdAndUserId(appId, userId);
            log.info("saveOrQueryAccount信息={}", account);
            if (account == null) {
                account = new ImAccountEntity();
                account.setAppId(appId);
                account.setFromNick(formNick);
                account.setHeadUrl(headLogo);
                // A new snowflake id and the appCode build the sdkAccount. Without an appCode, the
                // userId itself becomes the sdkAccount.
                long nextId = snowIdConfig.nextId();
                if (StringUtils.isNotBlank(appCode)) {
                    String sdkAccount = SdkAccountUtils.convertSdkAccount(String.valueOf(nextId), appCode);
                    account.setSdkAccount(sdkAccount);
                } else {
                    account.setSdkAccount(userId);
                }

                account.setLineStatus(0);
                account.setUserId(userId);
                accountRepository.saveAndFlush(account);
            } else if (StringUtils.isNotEmpty(formNick) && StringUtils.isNotEmpty(headLogo)) {
                account.setFromNick(formNick);
                account.setHeadUrl(headLogo);
                accountRepository.saveAndFlush(account);
            }
        } catch (Exception e) {
            log.error("保存账号出现异常:{}", e);
            // The exception is logged and rethrown, and the finally block still releases the lock.
            throw e;
        } finally {
            log.info("查询或新增账号执行完毕!");
            // An unlock failure is only logged, so it cannot replace the returned account or the
            // original exception.
            try {
                unRedisLock(lock);
            } catch (Exception e) {
                log.info("释放锁失败 {}", e);
            }
        }
        log.info("保存账号完成:{}", account);
        return account;
    }

    /**
     * 根据userId和appId查询账号
     *
     * @param appId
     * @param userId
     * @return
     */
    @Override
    public ImAccountEntity queryAccountByAppIdAndUserId(String appId, String userId) {
        return accountRepository.findByAppIdAndUserId(appId, userId);

    }


    /**
     * 使用分布式锁保存账号信息，保存后账号实体带有生成的id
     *
     * @param account
     * @return ImAccountEntity
     */
    @Override
    public ImAccountEntity saveAccount(ImAccountEntity account) {
        RLock lock = null;
        try {
            // Uses the same lock name as saveOrQueryAccount, so the two save paths exclude each
            // other.
            lock = redissonClient.getLock("im_create_account");
            lock.lock(10, TimeUnit.SECONDS);
            log.info("创建账号获取锁成功 = {} ", lock.getName());
            // An account saved meanwhile for the same app and user is used instead of a second one.
            ImAccountEntity saved = accountRepository.findByAppIdAndUserId(account.getAppId(), account.getUserId());
            if (saved == null) {
                accountRepository.saveAndFlush(account);
            } else {
                // The stored row's properties overwrite the caller's entity, so the caller gets
                // back the existing id and values, and its own field values are discarded.
                BeanUtils.copyProperties(saved, account);
            }
        } finally {
            unRedisLock(lock);
        }
        log.info("保存账号完成:{}", account);
        return account;
    }

    /**
     * Redisson throws IllegalMonitorStateException when a thread unlocks a lock it no longer
     * holds, for example after the 10-second lease has expired. The isHeldByCurrentThread check
     * turns that case into a warning.
     */
    private void unRedisLock(RLock lock) {
        if (lock != null) {
            //判断锁是否仍然为当前线程持有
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

    /**
     * 批量查询用户的IM账号信息
     *
     * @param map
     * @return
     */
    @Override
    public BaseResponse<Map<String, List<SdkAccountVo>>> querySdkAccountList(Map<String, List<String>> map) {
        log.info("批量查询用户的IM账号信息 入参:{}", JSONObject.toJSONString(map));
        Map<String, List<SdkAccountVo>> sdkAccountMap = new HashMap<>(16);
        // An empty request returns success with an empty map and makes no lookups.
        if (map.isEmpty()) {
            return BaseResponse.success(sdkAccountMap);
        }
        Set<String> appCodeSet = map.keySet();
        for (String appCode : appCodeSet) {
            ImApplicationEntity applicationEntity = applicationService.findAppByAppcode(appCode);
            // An unknown app code maps to null rather than an empty list, so callers can tell it
            // apart from an app with no users requested.
            if (applicationEntity == null) {
                sdkAccountMap.put(appCode, null);
                continue;
            }
            String appId = applicationEntity.getId();
            List<String> userIdList = map.get(appCode);
            List<SdkAccountVo> list = new ArrayList<>(userIdList.size());
            // Each requested userId yields exactly one entry, in request order. For input
            // ["u1","u2"] where only u1 has an account but no signature, the result is (u1, its
            // sdkAccount, "") and (u2, "", "").
            for (String userId : userIdList) {
                ImAccountEntity imAccount = accountRepository.findByAppIdAndUserId(appId, userId);
                if (imAccount == null) {
                    SdkAccountVo vo = new SdkAccountVo(userId, "", "");
                    list.add(vo);
                    continue;
                }
                ImSigEntity imSigEntity = sigService.findSigByAccountId(imAccount.getId());
                if (imSigEntity == null) {
                    SdkAccountVo vo = new SdkAccountVo(imAccount.getUserId(), imAccount.getSdkAccount(), "");
                    list.add(vo);
                    continue;
                }
                SdkAccountVo vo = new SdkAccountVo(imAccount.getUserId(), imAccount.getSdkAccount(), imSigEntity.getAccountSig());
                list.add(vo);
            }
            sdkAccountMap.put(appCode, list);
        }
        log.info("批量查询用户的IM账号信息 成功 响应:{}", JSONObject.toJSONString(sdkAccountMap));
        return BaseResponse.success(sdkAccountMap);
    }


    /**
     * 清理临时用户的IM账号信息
     *
     * @param reqVO
     * @return
     */
    @Override
    public BaseResponse<Object> clearTempAccountInfo(AccountVO reqVO) {
        log.info("清理临时用户的IM账号信息 入参:{}", reqVO);
        // Only userIds ending in "_temp" are handled. Any other id returns success without a
        // change.
        if (reqVO.getUserId().endsWith("_temp")) {
            ImApplicationEntity applicationEntity = applicationService.findAppByAppcode(reqVO.getAppCode());
            if (Objects.nonNull(applicationEntity)) {
                ImAccountEntity imAccountEntity = accountRepository.findByAppIdAndUserId(applicationEntity.getId(), reqVO.getUserId());
                log.info("查询临时用户的IM账号信息{}", imAccountEntity);
                if (Objects.nonNull(imAccountEntity)) {
                    String accountId = imAccountEntity.getId();
                    ImSigEntity imSigEntity = sigService.findSigByAccountId(accountId);
                    log.info("查询临时用户的IM签名信息{}", imSigEntity);
                    if (Objects.nonNull(imSigEntity)) {
                        // The signature row is removed before the account row, because the
                        // signature lookup needs the account id.
                        sigService.deletTempSignInfo(imSigEntity.getId());
                    }
                    accountRepository.deleteById(accountId);
                }
            }
        }
        return BaseResponse.success();
    }

    /**
     * 定时清理临时用户的IM账号信息
     */
    @Override
    public String clearAllTempAccountInfo() {
        List<ImAccountEntity> imAccountEntities = accountRepository.findAll((root, query, cb) -> {
            List<Predicate> filters = new ArrayList<>();
            // '!' is the LIKE escape character, so "%!_temp" matches a literal "_temp" suffix.
            // Without the escape, '_' would match any single character, and an id such as "aXtemp"
            // would also match.
            filters.add(cb.like(root.get("userId"), "%!_temp", '!'));
            // createDateTime is cast to text and compared with the text DateUtils gives for 14
            // days back, so only accounts at least that old are selected.
            filters.add(cb.lessThanOrEqualTo(root.get("createDateTime").as(String.class), DateUtils.getBeforeCurrentDayString(14)));
            query.where(filters.toArray(new Predicate[filters.size()]));
            // The predicates are applied through query.where, so the specification returns null
            // instead of a predicate.
            return null;
        });
        log.info("定时查询临时用户的IM账号信息{}", imAccountEntities);
        int size = imAccountEntities.size();
        // The distinct account ids are used to collect all their signatures, which are
        // batch-deleted before the accounts themselves.
        List<String> accountIds = imAccountEntities.stream().map(e -> e.getId()).distinct().collect(Collectors.toList());
        log.info("定时查询临时用户的IM账号签名信息编号{}", accountIds);
        List<ImSigEntity> imSigEntities = sigService.findAllSignByAccountIds(accountIds);
        log.info("定时查询临时用户的IM账号签名信息{}", imSigEntities);
        sigService.deleteInBatch(imSigEntities);
        accountRepository.deleteInBatch(imAccountEntities);
        log.info("定时删除临时用户的IM账号信息完成");
        // The count is the number of accounts matched and deleted. Signature rows are not counted.
        return "删除临时账号执行完毕:"+size;

    }
}
