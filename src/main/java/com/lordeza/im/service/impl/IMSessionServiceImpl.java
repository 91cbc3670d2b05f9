/*
 * Manages IM chat sessions that are keyed by a business code and a treatment id, along with their
 * member rows, each member's IM account and signature, and users' online status. There are two
 * parallel table sets: the original session/member tables and the Jskf ones. Read paths check the
 * Jskf tables first and fall back to the original tables, while history lookups use only the Jskf
 * history tables. Creating a session takes a room number from a Redis counter, seeded from the
 * database maximum when the counter is missing, and re-checks for an existing row under a lock
 * before inserting. Member lists are rebuilt from each save request, and online status changes
 * update the database and maintain Redis offline markers.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.config.SnowIdConfig;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.enums.IMOnlineStatusEnum;
import com.lordeza.im.enums.IMOptPlatformEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImMemberJskfEntity;
import com.lordeza.im.pojo.entity.ImMemberJskfHistoryEntity;
import com.lordeza.im.pojo.entity.ImOnlineStatusEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfHistoryEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.vo.IMAccountStatusDataVO;
import com.lordeza.im.pojo.vo.IMBatchGetSessionReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusDataVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusReqVO;
import com.lordeza.im.pojo.vo.IMBatchGetStatusRspVO;
import com.lordeza.im.pojo.vo.IMGetSessionMemberVo;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountReqVO;
import com.lordeza.im.pojo.vo.IMQueryTargetSdkAccountRspVO;
import com.lordeza.im.pojo.vo.IMSaveSessionReqVO;
import com.lordeza.im.pojo.vo.IMSessionMemberVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImMemberJskfHistoryRepository;
import com.lordeza.im.repository.ImMemberJskfRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionJskfHistoryRepository;
import com.lordeza.im.repository.ImSessionJskfRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.ImSigRepository;
import com.lordeza.im.repository.mapper.ImOnlineStatusMapper;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.SdkAccountUtils;
import com.lordeza.im.util.TencentSigUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.redisson.api.RLock;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * IMSessionServiceImpl--业务实现
 */
@Service
public class IMSessionServiceImpl implements IMSessionService {

    private static final Logger log = LoggerFactory.getLogger(IMSessionServiceImpl.class);

    /**
     * Redis helper that holds both room-number counters, plus the per-account offline status keys
     * and offline push-message keys.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * Provides the distributed locks, named per treatment id and busi code, that
     * saveMaxRoomNumAndSave and saveJskfMaxRoomNumAndSave take before checking for and inserting a
     * session.
     */
    @Autowired
    private RedissonClient redissonClient;

    @Autowired
    private ImSessionRepository sessionRepository;
    @Autowired
    private ImApplicationRepository appRepository;
    @Autowired
    private ImAccountRepository accountRepository;
    @Autowired
    private IMAccountService accountService;
    @Autowired
    private IMSigService sigService;
    @Autowired
    private ImMemberRepository memberRepository;
    @Autowired
    private IMPushAccountService pushAccountService;
    @Autowired
    private ImOnlineStatusMapper onlineStatusMapper;
    @Autowired
    private ImSigRepository sigRepository;

    /**
     * The Jskf session and member repositories back saveNewSingleIMSession, and the read methods
     * consult them before the original session tables.
     */
    @Autowired
    private ImSessionJskfRepository imSessionJskfRepository;
    @Autowired
    private ImMemberJskfRepository imMemberJskfRepository;

    /**
     * History counterparts, queried only by getHistoryTargetSdkAccount, with no fallback to the
     * other tables.
     */
    @Autowired
    private ImSessionJskfHistoryRepository imSessionJskfHistoryRepository;
    @Autowired
    private ImMemberJskfHistoryRepository imMemberJskfHistoryRepository;

    /**
     * Produces the numeric id that saveNewSingleIMSession turns into a new SDK account name when
     * the user has no account for the app yet.
     */
    @Autowired
    private SnowIdConfig snowIdConfig;

    /**
     * Process-wide monitors used by findMaxRoomNumAndSave. Type 1 and type 2 sessions use separate
     * monitors, so creations of different types never wait on each other. Within one type, the
     * re-check-then-insert step runs one thread at a time in this JVM only.
     */
    private static final Object SINGLE_SESSION_LOCK = new Object();
    private static final Object GROUP_SESSION_LOCK = new Object();

    private static final Logger logger = LoggerFactory.getLogger(IMSessionServiceImpl.class);

    /**
     * 保存单个session
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ImSessionEntity saveSingleIMSession(IMSaveSessionReqVO reqVO) {
        // Runs in one transaction that rolls back on any exception. A failure while building
        // members therefore also undoes the member deletion and any session insert. The Redis room
        // counter is outside the database and keeps any increment already made.
        logger.info("保存session请求数据:{}", JSON.toJSONString(reqVO, true));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        IMSaveSessionBO bo;
        // Both BO constructors fix the session type to "1", so from here findMaxRoomNumAndSave
        // always takes its single-session branch; the node code is passed only when the request
        // has one.
        if (StringUtils.isNotEmpty(reqVO.getBusiNodeCode())) {
            bo =
                new IMSaveSessionBO(reqVO.getBusiNodeCode(), busiCode, treatmentId, reqVO.getCreateUser(),
                    "1");
        } else {
            bo =
                new IMSaveSessionBO(busiCode, treatmentId, reqVO.getCreateUser(), "1");
        }
        // Yields the existing session for this busiCode and treatmentId when there is one,
        // otherwise a newly saved one; either way its id becomes the session id of every member
        // row built below.
        ImSessionEntity session = findMaxRoomNumAndSave(bo);
        String sessionId = session.getId();
        // Existing members are deleted rather than merged, so the request's member list becomes
        // the session's whole membership, and an empty request list leaves the session without
        // members. The cleared list is then reused to collect the new rows.
        List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);
        if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
            memberRepository.deleteAll(memberList);
            memberList.clear();
        }
        List<IMSessionMemberVO> reqMemList = reqVO.getMemberList();
        List<String> sdkAccounts = new ArrayList<String>();
        reqMemList.stream().forEach(member -> {
            // Cleared at the start of every member, so each pushAccount call below sends exactly
            // the current member's single account, never an accumulated list.
            sdkAccounts.clear();
            String appCode = member.getAppCode();
            String userId = member.getUserId();
            ImApplicationEntity app = appRepository.findByAppCode(appCode);
            // A member with an unknown app code is skipped with only a log line; return inside
            // forEach ends just this lambda call, and the remaining members are still processed.
            if (app == null) {
                logger.info("根据编码[{}]查询应用时为空!", appCode);
                return;
            }
            String appId = app.getId();
            IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, appCode, userId, "");
            // Finds or creates the account for this app and user, so repeated saves of the same
            // user reuse one SDK account.
            ImAccountEntity account = accountService.saveOrQueryAccount(accountBO);
            String accountId = account.getId();
            IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), account.getSdkAccount(),
                accountId);
            System.out.println("###创建session时查询sig" + "");
            // saveSig runs for every member on every save; here its result is only logged, and the
            // signature reaches clients through batchGetSession.
            ImSigEntity sigEntity = sigService.saveSig(sigBo);
            log.info("创建session时查询sig:{}", sigEntity);
            ImMemberEntity me = new ImMemberEntity();
            me.setAccountId(accountId);
            me.setDoctorId(member.getDoctorId());
            me.setPatIdCard(member.getPatIdCard());
            me.setSessionId(sessionId);
            me.setPatientId(member.getPatientId());
            // The request's flowType is stored in the member's mixFlowType column, which
            // batchGetSession later returns as flowType.
            me.setMixFlowType(member.getFlowType());
            memberList.add(me);
            sdkAccounts.add(account.getSdkAccount());
            pushAccountService.pushAccount(app.getAppSdkId(), sdkAccounts);
        });
        // All new member rows are written by one saveAll after the loop, inside the same
        // transaction as the deletion above.
        if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
            log.info("保存成员信息到member表，成员数：{}", memberList.size());
            memberRepository.saveAll(memberList);
        }
        log.info("保存session 响应数据-session会话:{}", session);
        return session;
    }
    
    
    /**
     * 释放redis分布式锁
     *
     * @param lock
     */
    private void unRedisLock(RLock lock) {
        // Unlocks only while this thread still owns the lock. The callers use a 10 second lease,
        // which can expire before the work ends, and Redisson's unlock from a non-owning thread
        // throws IllegalMonitorStateException, which would then escape from the callers' finally
        // blocks.
        if (lock != null) {
            if (!lock.isHeldByCurrentThread()) {
                logger.warn("redis超时自动释放锁!");
            } else {
                logger.info("逻辑执行完成主动释放锁：{}", lock.getName());
                lock.unlock();
            }
        } else {
            logger.info("lock对象为空!");
        }
    }
    
    /**
     * Returns the session for busiCode and treatmentId, creating it when absent. A session that is
     * found is returned as is, and the room counter is left untouched.
     */
    @Override
    public ImSessionEntity findMaxRoomNumAndSave(IMSaveSessionBO bo) {
        String busiCode = bo.getBusiCode();
        String treatmentId = bo.getTreatmentId();
        RLock lock = null;
        String sessionType = bo.getSessionType();
        ImSessionEntity sessionEntity = null;
        // 先查询会话是否已存在
        sessionEntity = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        if (sessionEntity == null) {
            Long incRoomNum = null;
            // If the counter key exists, Redis increments it atomically and the new value becomes
            // the room number, so a stored 100 gives room 101. If the key is absent, the database
            // maximum plus one is used and written back: a maximum of 57 gives room 58, and the
            // next call's increment gives 59.
            if (redisUtil.hasKey("im_create_max_session")) {
                Long maxRoomNum = Long.valueOf(redisUtil.get("im_create_max_session").toString());
                logger.info("redis缓存中获取对象的的key的值: {} ", maxRoomNum);
                if (Objects.nonNull(maxRoomNum)) {
                    incRoomNum = redisUtil.incr("im_create_max_session", 1L);
                    logger.info("redis缓存中获取对象的的incRoomNum的值: {} ", incRoomNum);
                } else {
                    Long currentMaxRoomNum = sessionRepository.findByRoomNumMax();
                    incRoomNum = currentMaxRoomNum + 1L;
                    redisUtil.set("im_create_max_session", incRoomNum);
                }
            } else {
                Long currentMaxRoomNum = sessionRepository.findByRoomNumMax();
                logger.info("数据库查询中获取对象的的incRoomNum的值: {} ", currentMaxRoomNum);
                incRoomNum = currentMaxRoomNum + 1L;
                // 在这里需要缓存一次
                redisUtil.set("im_create_max_session", incRoomNum);
            }
            sessionEntity = new ImSessionEntity();
            // Types "1" and "2" fill the same fields and differ only in the type value and the
            // monitor used. For any other type the method returns a new, unsaved entity with no
            // fields set, and the room number just taken goes unused.
            if ("1".equals(sessionType)) {
                sessionEntity.setBusiCode(busiCode);
                sessionEntity.setCreateUser(bo.getCreateUser());
                sessionEntity.setRoomNum(incRoomNum);
                sessionEntity.setTreatmentId(treatmentId);
                sessionEntity.setType("1");
                sessionEntity.setBusiNodeCode(bo.getBusiNodeCode());
                // The second lookup inside the monitor catches a session created by another thread
                // after the first lookup. In that case the stored row is returned, and the room
                // number allocated above is dropped, leaving a gap in the sequence.
                synchronized (SINGLE_SESSION_LOCK) {
                    ImSessionEntity existingSession = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
                    if (existingSession == null) {
                        // saveAndFlush sends the insert to the database at once instead of at
                        // transaction end, so the generated id is set before the session is handed
                        // back.
                        sessionRepository.saveAndFlush(sessionEntity);
                    } else {
                        sessionEntity = existingSession;
                    }
                }
            } else if ("2".equals(sessionType)) {
                sessionEntity.setBusiCode(busiCode);
                sessionEntity.setCreateUser(bo.getCreateUser());
                sessionEntity.setRoomNum(incRoomNum);
                sessionEntity.setTreatmentId(treatmentId);
                sessionEntity.setType("2");
                sessionEntity.setBusiNodeCode(bo.getBusiNodeCode());
                synchronized (GROUP_SESSION_LOCK) {
                    // Same re-check-then-insert as the single-session branch, serialized on the
                    // group monitor.
                    ImSessionEntity existingSession = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
                    if (existingSession == null) {
                        sessionRepository.saveAndFlush(sessionEntity);
                    } else {
                        sessionEntity = existingSession;
                    }
                }
            }
        }
        return sessionEntity;
    }

    /**
     * 批量获取session 信息
     */
    @Override
    public BaseResponse<List<IMSessionRspVO>> batchGetSession(IMBatchGetSessionReqVO reqVO) {
        // Builds one response entry per treatment id that has a session. Ids with no session in
        // either table add nothing, so the result can be shorter than the request, and positions
        // need not match the input order.
        String busiCode = reqVO.getBusiCode();
        List<String> treatmentId = reqVO.getTreatmentId();
        List<IMSessionRspVO> rsp = new ArrayList<IMSessionRspVO>();
        treatmentId.stream().forEach(treatId -> {
            IMSessionRspVO rspVO = new IMSessionRspVO();
            ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatId);
            // The Jskf session takes precedence. The original table is consulted only when no Jskf
            // session exists for this pair.
            if (Objects.isNull(imSessionJskfEntity)) {
                ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatId);
                if (session == null) {
                    return;
                }
                String sessionId = session.getId();
                rspVO.setBusiCode(busiCode);
                rspVO.setGroupId(session.getGroupId());
                rspVO.setRoomNum(session.getRoomNum());
                rspVO.setTreatmentId(session.getTreatmentId());
                // Each member row is resolved through its account and that account's application
                // to get the app code, SDK account and user id.
                List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);
                List<IMGetSessionMemberVo> rspMemList = new ArrayList<>();
                memberList.stream().forEach(member -> {
                    String accountId = member.getAccountId();
                    // findById(...).get() throws NoSuchElementException when the account or
                    // application row is missing, and that exception ends the whole batch.
                    ImAccountEntity account = accountRepository.findById(accountId).get();
                    String appId = account.getAppId();
                    ImApplicationEntity appEntity = appRepository.findById(appId).get();
                    IMGetSessionMemberVo accRsp = new IMGetSessionMemberVo();
                    accRsp.setAppCode(appEntity.getAppCode());
                    accRsp.setSdkAccount(account.getSdkAccount());
                    // 在查询时，需要更新一下sig
                    IMSaveSigBO sigBo = new IMSaveSigBO(appEntity.getAppSdkId(), appEntity.getAppSdkKey(),
                        account.getSdkAccount(), accountId);
                    // The signature returned by saveSig is the one sent to the client, so every
                    // read goes through saveSig again for each member.
                    ImSigEntity sig = sigService.saveSig(sigBo);
                    accRsp.setSig(sig.getAccountSig());
                    accRsp.setUserId(account.getUserId());
                    accRsp.setFlowType(member.getMixFlowType());
                    rspMemList.add(accRsp);
                });
                rspVO.setMemberList(rspMemList);
            } else {
                // Same mapping as the branch above, but over Jskf member rows; the Jskf session id
                // is the key into the Jskf member table.
                String sessionId = imSessionJskfEntity.getId();
                rspVO.setBusiCode(busiCode);
                rspVO.setGroupId(imSessionJskfEntity.getGroupId());
                rspVO.setRoomNum(imSessionJskfEntity.getRoomNum());
                rspVO.setTreatmentId(imSessionJskfEntity.getTreatmentId());
                List<ImMemberJskfEntity> memberList = imMemberJskfRepository.findBySessionId(sessionId);
                List<IMGetSessionMemberVo> rspMemList = new ArrayList<>();
                memberList.stream().forEach(member -> {
                    String accountId = member.getAccountId();
                    ImAccountEntity account = accountRepository.findById(accountId).get();
                    String appId = account.getAppId();
                    ImApplicationEntity appEntity = appRepository.findById(appId).get();
                    IMGetSessionMemberVo accRsp = new IMGetSessionMemberVo();
                    accRsp.setAppCode(appEntity.getAppCode());
                    accRsp.setSdkAccount(account.getSdkAccount());
                    // 在查询时，需要更新一下sig
                    IMSaveSigBO sigBo = new IMSaveSigBO(appEntity.getAppSdkId(), appEntity.getAppSdkKey(),
                        account.getSdkAccount(), accountId);
                    ImSigEntity sig = sigService.saveSig(sigBo);
                    accRsp.setSig(sig.getAccountSig());
                    accRsp.setUserId(account.getUserId());
                    accRsp.setFlowType(member.getMixFlowType());
                    rspMemList.add(accRsp);
                });
                rspVO.setMemberList(rspMemList);
            }
            // Reached only when a session was found; the early return above adds no entry for the
            // id.
            rsp.add(rspVO);
        });
        return BaseResponse.success(rsp);
    }

    /**
     * 批量获取iM账号状态
     */
    @Override
    public BaseResponse<Object> batchGetStatus(IMBatchGetStatusReqVO reqVO) {
        // The response is grouped by app code. Unknown app codes are dropped from it entirely, so
        // a request naming three apps, one unknown, yields two entries.
        List<IMBatchGetStatusDataVO> reqData = reqVO.getData();
        List<IMBatchGetStatusRspVO> rsp = new ArrayList<IMBatchGetStatusRspVO>();
        reqData.stream().forEach(data -> {
            List<String> userIds = data.getUserId();
            String appCode = data.getAppCode();
            ImApplicationEntity app = appRepository.findByAppCode(appCode);
            if (app == null) {
                logger.info("根据编码[{}]查询应用时为空!", appCode);
                return;
            }
            String appId = app.getId();
            // Only users who have an account under this app come back; user ids with no account
            // are simply missing from the entry's data.
            List<ImAccountEntity> accountList = accountRepository.queryOnLineStatus(appId, userIds);
            IMBatchGetStatusRspVO rspVO = new IMBatchGetStatusRspVO();
            rspVO.setAppCode(appCode);
            List<IMAccountStatusDataVO> rspDataList = new ArrayList<IMAccountStatusDataVO>();
            accountList.stream().forEach(account -> {
                IMAccountStatusDataVO rspData = new IMAccountStatusDataVO();
                // The line status is copied as stored on the account, with no mapping or default.
                rspData.setLineStatus(account.getLineStatus());
                rspData.setSdkAccount(account.getSdkAccount());
                rspData.setUserId(account.getUserId());
                rspDataList.add(rspData);
            });
            rspVO.setData(rspDataList);
            rsp.add(rspVO);
        });
        return BaseResponse.success(rsp);
    }

    @Override
    public BaseResponse<IMQueryTargetSdkAccountRspVO> qeuryTagetSdkAccount(IMQueryTargetSdkAccountReqVO reqVO) {
        // Returns one member of the session for busiCode and treatmentId. With a blank userId it
        // picks the member whose application code equals the requested appCode; otherwise it picks
        // the member whose user id equals userId. The response object is overwritten on each
        // match, so the last matching member in repository order wins. With no match the call
        // still succeeds, carrying an empty response.
        String appCode = reqVO.getAppCode();
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        String userId = reqVO.getUserId();
        logger.info("查询对方IM相关信息:appCode:{} = {} = treatmentId:{} ==userId:{}", appCode, busiCode, treatmentId, userId);
        // The Jskf session is checked first. SESSION_NO_EXIST is returned only when neither the
        // Jskf table nor the original table has the pair.
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        IMQueryTargetSdkAccountRspVO rsp = new IMQueryTargetSdkAccountRspVO();
        if (Objects.isNull(imSessionJskfEntity)) {
            ImSessionEntity sessionEntity = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (sessionEntity == null) {
                return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST, "会话不存在!");
            }
            String sessId = sessionEntity.getId();
            List<ImMemberEntity> memerList = memberRepository.findBySessionId(sessId);
            memerList.stream().forEach(member -> {
                String accountId = member.getAccountId();
                ImAccountEntity account = accountRepository.findById(accountId).get();
                // Example: with a blank userId and appCode A, members in apps A and B, the A
                // member's account and user id are returned together with the room number.
                if (StringUtils.isBlank(userId)) {
                    // 需要根据调用方获取对方的IM信息
                    String appId = account.getAppId();
                    ImApplicationEntity app = appRepository.findById(appId).get();
                    if (app.getAppCode().equals(appCode)) {
                        rsp.setAppCode(app.getAppCode());
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(sessionEntity.getRoomNum());
                    }
                } else {
                    // 需要根据查询人的信息获取对方的IM信息
                    String uId = account.getUserId();
                    if (uId.equals(userId)) {
                        // In this branch the response's app code is the requested one, not the
                        // code of the member's own application.
                        rsp.setAppCode(appCode);
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(sessionEntity.getRoomNum());
                    }
                }

            });
        } else {
            // Same selection rules, applied to Jskf member rows and the Jskf session's room
            // number.
            String sessId = imSessionJskfEntity.getId();
            List<ImMemberJskfEntity> memerList = imMemberJskfRepository.findBySessionId(sessId);
            memerList.stream().forEach(member -> {
                String accountId = member.getAccountId();
                ImAccountEntity account = accountRepository.findById(accountId).get();
                if (StringUtils.isBlank(userId)) {
                    // 需要根据调用方获取对方的IM信息
                    String appId = account.getAppId();
                    ImApplicationEntity app = appRepository.findById(appId).get();
                    if (app.getAppCode().equals(appCode)) {
                        rsp.setAppCode(app.getAppCode());
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(imSessionJskfEntity.getRoomNum());
                    }
                } else {
                    // 需要根据查询人的信息获取对方的IM信息
                    String uId = account.getUserId();
                    if (uId.equals(userId)) {
                        rsp.setAppCode(appCode);
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(imSessionJskfEntity.getRoomNum());
                    }
                }

            });
        }
        return BaseResponse.success(rsp);
    }

    @Override
    public BaseResponse<Object> updateOnlineStatus(IMUpdateOnlineStatusReqVO reqVO) {
        // Copies the request's same-named properties into the entity and updates the stored
        // status. An update count of zero is only logged, and the Redis handling below runs either
        // way.
        log.info("用户在线状态变更 IMUpdateOnlineStatusReqVO:{}", JSON.toJSONString(reqVO));
        ImOnlineStatusEntity onlineStatusEntity = new ImOnlineStatusEntity();
        BeanUtils.copyProperties(reqVO, onlineStatusEntity);
        int res = onlineStatusMapper.updateIMOnlineStatus(onlineStatusEntity);
        if (res == 0) {
            log.info("用户在线状态无变化");
        }

        String sdkAccount = reqVO.getSdkAccount();
        boolean wxOpt = IMOptPlatformEnum.WX_H5.name().equalsIgnoreCase(reqVO.getOptPlatform());
        boolean offline = IMOnlineStatusEnum.OFFLINE.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        boolean online = IMOnlineStatusEnum.ONLINE.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        // For SDK account u1, the status key is u1_OFFLINE and the push-message key is
        // OFFLINE_MSGu1.
        String statusKey = sdkAccount + "_" + IMOnlineStatusEnum.OFFLINE.name();
        String pushMsgKey = PushBusiMsgTypeEnum.OFFLINE_MSG.name().concat(sdkAccount);
        // firstMsg stays true unless the push key exists and holds a value containing NoFirst.
        // This method itself stores only the bare SDK account in that key.
        boolean firstMsg = true;
        boolean hasKey = redisUtil.hasKey(pushMsgKey);
        if (hasKey) {
            String offlineMsg = (String)redisUtil.get(pushMsgKey);
            if (StringUtils.isNotEmpty(offlineMsg) && offlineMsg.contains("NoFirst")) {
                firstMsg = false;
            }
        }
        log.info("进入判断==缓存用户离/在线状态==是否离线:{},是否是第一条推送:{}", offline, firstMsg);
        // WX_H5 offline sets the offline marker. The 180 argument matches the three-minute
        // countdown named in the logs, and the countdown key is written only when no NoFirst
        // marker is present, so a countdown already running is not restarted.
        if (wxOpt && offline) {
            log.info("小程序主动发起离线==缓存小程序用户离线状态,sdkAccount:{}", sdkAccount);
            redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
            if (firstMsg) {
                log.info("小程序主动发起离线==》未推送过消息");
                redisUtil.set(pushMsgKey, sdkAccount, 180L);
            } else {
                log.info("小程序主动发起离线==》在三分钟消息倒计时中，不修改");
            }
        } else if (wxOpt && online) {
            log.info("wx-->小程序上线了==缓存状态信息清空");
            redisUtil.del(statusKey);
            redisUtil.del(pushMsgKey);
        }

        // These three statuses drive the callback branches below, which are evaluated
        // independently of the WX_H5 branch above.
        boolean disConn = IMOnlineStatusEnum.DISCONNECT.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        boolean login = IMOnlineStatusEnum.LOGIN.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        boolean logout = IMOnlineStatusEnum.LOGOUT.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        // 具体判断离线是哪方
        if (IMOptPlatformEnum.WEB.name().equalsIgnoreCase(reqVO.getOptPlatform())
            && (sdkAccount.endsWith("EHOS_PATIENT"))) {
            log.info("腾讯状态回调--小程序用户iM状态更新,IMOnlineStatus:{}", JSON.toJSONString(reqVO));
            if (disConn || logout) {
                log.info("腾讯回调发起===缓存小程序用户离线状态,sdkAccount:{}", sdkAccount);
                redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
                if (firstMsg) {
                    log.info("tx发起离线==》未推送过消息");
                    redisUtil.set(pushMsgKey, sdkAccount, 180L);
                } else {
                    log.info("tx主动发起离线==》在三分钟消息倒计时中，不修改");
                }
            } else if (login) {
                log.info("tx-->小程序上线了==缓存状态信息清空");
                redisUtil.del(statusKey);
                redisUtil.del(pushMsgKey);
            } else {
                log.info("腾讯状态回调--未知的状态[{}]变更", reqVO.getOnlineStatus());
            }
        }
        // Doctor accounts are matched by suffix alone, whatever the platform. They get only the
        // offline status marker, never a push countdown key.
        if (sdkAccount.endsWith("EHOS_DOCTOR")) {
            if (disConn || logout) {
                log.info("腾讯回调发起===缓存医生离线状态,sdkAccount:{}", sdkAccount);
                redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
            } else if (login) {
                log.info("腾讯回调发起-->缓存医生上线了==缓存状态信息清空");
                redisUtil.del(statusKey, IMOnlineStatusEnum.ONLINE.name());
            } else {
                log.info("腾讯状态回调--未知的状态[{}]变更", reqVO.getOnlineStatus());
            }
        }
        return BaseResponse.success();
    }

    @Override
    public ImSessionJskfEntity saveNewSingleIMSession(IMSaveSessionReqVO reqVO) {
        // Jskf counterpart of saveSingleIMSession. It creates missing accounts and signatures
        // inline through the repositories, rather than through saveOrQueryAccount and saveSig.
        logger.info("保存session请求数据:{}", JSON.toJSONString(reqVO, true));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        IMSaveSessionBO bo;
        if (StringUtils.isNotEmpty(reqVO.getBusiNodeCode())) {
            bo =
                new IMSaveSessionBO(reqVO.getBusiNodeCode(), busiCode, treatmentId, reqVO.getCreateUser(),
                    "1");
        } else {
            bo =
                new IMSaveSessionBO(busiCode, treatmentId, reqVO.getCreateUser(), "1");
        }
        ImSessionJskfEntity session = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        logger.info("ImSessionEntity session {} ",session);
        if (session == null) {
            session = new ImSessionJskfEntity();
            // The BO is always built with type "1" above, so this branch always runs when no
            // session exists. The room number comes from the separate counter
            // im_create_max_jskf_session, which is seeded and incremented as in
            // findMaxRoomNumAndSave.
            if ("1".equals(bo.getSessionType())) {
                Long incRoomNum = null;
                if (redisUtil.hasKey("im_create_max_jskf_session")) {
                    Long maxRoomNum = Long.valueOf(redisUtil.get("im_create_max_jskf_session").toString());
                    logger.info("redis缓存中获取对象的的key的值: {} ", maxRoomNum);
                    if (Objects.nonNull(maxRoomNum)) {
                        incRoomNum = redisUtil.incr("im_create_max_jskf_session", 1L);
                        logger.info("redis缓存中获取对象的的incRoomNum的值: {} ", incRoomNum);
                    } else {
                        Long currentMaxRoomNum = imSessionJskfRepository.findByRoomNumMax();
                        incRoomNum = currentMaxRoomNum + 1L;
                        redisUtil.set("im_create_max_jskf_session", incRoomNum);
                    }
                } else {
                    Long currentMaxRoomNum = imSessionJskfRepository.findByRoomNumMax();
                    logger.info("数据库查询中获取对象的的incRoomNum的值: {} ", currentMaxRoomNum);
                    incRoomNum = currentMaxRoomNum + 1L;
                    redisUtil.set("im_create_max_jskf_session", incRoomNum);
                }
                session.setBusiCode(busiCode);
                session.setCreateUser(bo.getCreateUser());
                session.setRoomNum(incRoomNum);
                session.setTreatmentId(treatmentId);
                session.setType("1");
                session.setBusiNodeCode(bo.getBusiNodeCode());
                logger.info("SaveImSessionEntity sessionEntity {} ",session);
                // The insert happens under a Redis lock with a re-check. If the pair was saved
                // first by another caller, the stored row's properties are copied into session,
                // replacing the room number allocated here.
                saveJskfMaxRoomNumAndSave(session);
            }
        }
        // This id keys both the deletion of old Jskf members and the session id of each new member
        // row.
        String sessionId = session.getId();
        logger.info("SaveImSessionEntity sessionId {} ",sessionId);
        List<ImMemberJskfEntity> memberList = imMemberJskfRepository.findBySessionId(sessionId);
        if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
            imMemberJskfRepository.deleteAll(memberList);
            memberList.clear();
        }
        List<IMSessionMemberVO> reqMemList = reqVO.getMemberList();
        List<String> sdkAccounts = new ArrayList<String>();
        reqMemList.stream().forEach(member -> {
            sdkAccounts.clear();
            String appCode = member.getAppCode();
            String userId = member.getUserId();
            ImApplicationEntity app = appRepository.findByAppCode(appCode);
            if (app == null) {
                logger.info("根据编码[{}]查询应用时为空!", appCode);
                return;
            }
            String appId = app.getId();
            ImAccountEntity account =  accountRepository.findByAppIdAndUserId(appId, userId);
            log.info("ImAccountEntity account ="+account);
            // A missing account is created with lineStatus 0. Its SDK account comes from
            // SdkAccountUtils applied to a fresh snowflake id and the app code, or is the raw
            // userId when the app code is blank.
            if (account == null) {
                account = new ImAccountEntity();
                account.setAppId(appId);
                //设置sdk账号
                long nextId = snowIdConfig.nextId();
                if (StringUtils.isNotBlank(appCode)) {
                    //拼接用户账号
                    String sdkAccount = SdkAccountUtils.convertSdkAccount(String.valueOf(nextId), appCode);
                    account.setSdkAccount(sdkAccount);
                } else {
                    account.setSdkAccount(userId);
                }
                account.setLineStatus(0);
                account.setUserId(userId);
                log.info("SaveImAccountEntity account ="+account);
                accountService.saveAccount(account);
            }
            String accountId = account.getId();
            log.info("SaveImAccountEntity account ="+accountId);
            IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), account.getSdkAccount(),
                accountId);
            log.info("###创建session时查询sig" + "");
            // 生成 sigEntity 对象
            String sdkAccount = sigBo.getSdkAccount();
            String sdkAppId = sigBo.getSdkAppId();
            String sdkAppKey = sigBo.getSdkAppKey();
            // A signature is generated only when the account has none; an existing signature row
            // is kept as stored and is not regenerated here.
            ImSigEntity sigEntity = sigRepository.findByAccountId(accountId);
            log.info("ImSigEntity sigEntity ="+sigEntity);
            if (sigEntity == null) {
                sigEntity = new ImSigEntity();
                sigEntity.setAccountId(accountId);
                String result = null;
                try {
                    result = TencentSigUtils.genNewTLSSignatureEx(sdkAppId, sdkAppKey, sdkAccount);
                    sigEntity.setAccountSig(result);
                    // 计算过期时间
                    String closeDate =
                        DateUtils.dateToSimpleString(DateUtils.getAfterCurrentDay(175));
                    sigEntity.setCloseDate(closeDate);
                    log.info("SaveImSigEntity sigEntity ="+sigEntity);
                    sigService.saveSigInfo(sigEntity);
                } catch (IOException e) {
                    log.error("sdkAccount={},sdkAppId={},生成SIG异常:{}", sdkAccount, sdkAppId, e);
                    throw new RuntimeException("SIG生成异常");
                }
            }
            log.info("创建session时查询sig:{}", sigEntity);
            ImMemberJskfEntity me = new ImMemberJskfEntity();
            me.setAccountId(accountId);
            me.setDoctorId(member.getDoctorId());
            me.setPatIdCard(member.getPatIdCard());
            me.setSessionId(sessionId);
            me.setPatientId(member.getPatientId());
            me.setMixFlowType(member.getFlowType());
            memberList.add(me);
            sdkAccounts.add(account.getSdkAccount());
            // As in saveSingleIMSession, the account list was cleared at the start of this member,
            // so each push carries a single account.
            pushAccountService.pushAccount(app.getAppSdkId(), sdkAccounts);
        });
        if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
            log.info("保存成员信息到member表，成员数：{}", memberList.size());
            imMemberJskfRepository.saveAll(memberList);
        }
        log.info("保存session 响应数据-session会话:{}", session);
        logger.info("SaveImSessionEntity sessionEntity {} ",session);
        // When the entity in hand carries no room number, the stored row is reloaded by id and
        // returned instead, provided it is found.
        if (Objects.isNull(session.getRoomNum())){
            Optional<ImSessionJskfEntity> sessionEntityOptional = imSessionJskfRepository.findById(sessionId);
            if (sessionEntityOptional != null && sessionEntityOptional.isPresent()) {
                session = sessionEntityOptional.get();
            }
            logger.info("SaveImSessionEntity session信息 {} ",session);
        }

        return session;
    }

    @Override
    public void saveMaxRoomNumAndSave(ImSessionEntity session) {
        // The lock name is per pair: treatmentId T1 and busiCode B1 give
        // im_create_max_session:treatmentId:T1:busiCode:B1, so only saves of the same pair
        // contend. lock(10, SECONDS) waits until the lock is acquired, and the lease expires on
        // its own after ten seconds.
        RLock lock = null;
        try {
            String key = "im_create_max_session" + ":treatmentId:" + session.getTreatmentId() + ":busiCode:" + session.getBusiCode();
            lock = redissonClient.getLock(key);
            lock.lock(10, TimeUnit.SECONDS);
            logger.info("获取锁成功: {} ", lock.getName());
            // 保存到session表; an existing session of the same busiCode and treatmentId is used instead
            ImSessionEntity saved = sessionRepository.findByBusiCodeAndTreatmentId(session.getBusiCode(), session.getTreatmentId());
            if (saved == null) {
                sessionRepository.saveAndFlush(session);
            } else {
                // The method returns nothing, so the stored row's values, including id and room
                // number, are copied into the caller's object; that is how the caller sees the
                // persisted session.
                BeanUtils.copyProperties(saved, session);
            }
        } finally {
            unRedisLock(lock);
        }
        log.info("保存账号完成:{}", session);
    }

    @Override
    public void saveJskfMaxRoomNumAndSave(ImSessionJskfEntity session) {
        RLock lock = null;
        try {
            // Same pattern as saveMaxRoomNumAndSave, using the Jskf key prefix and the Jskf
            // repository, so it never contends with locks on the original session table.
            String key = "im_create_max_jskf_session" + ":treatmentId:" + session.getTreatmentId() + ":busiCode:" + session.getBusiCode();
            lock = redissonClient.getLock(key);
            lock.lock(10, TimeUnit.SECONDS);
            logger.info("获取锁成功: {} ", lock.getName());
            // 保存到session表; an existing session of the same busiCode and treatmentId is used instead
            ImSessionJskfEntity saved = imSessionJskfRepository.findByBusiCodeAndTreatmentId(session.getBusiCode(), session.getTreatmentId());
            if (saved == null) {
                imSessionJskfRepository.saveAndFlush(session);
            } else {
                // Overwrites the caller's object with the stored Jskf row, which is what
                // saveNewSingleIMSession then reads its id and room number from.
                BeanUtils.copyProperties(saved, session);
            }
        } finally {
            unRedisLock(lock);
        }
        log.info("保存账号完成:{}", session);
    }


    @Override
    public BaseResponse<IMQueryTargetSdkAccountRspVO> getHistoryTargetSdkAccount(IMQueryTargetSdkAccountReqVO reqVO) {
        // Applies the member-selection rules of qeuryTagetSdkAccount, but only to the Jskf history
        // session and its history members. When the history session is absent it returns
        // SESSION_NO_EXIST, without checking the other tables.
        String appCode = reqVO.getAppCode();
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        String userId = reqVO.getUserId();
        logger.info("查询对方IM相关信息:appCode:{} = {} = treatmentId:{} ==userId:{}", appCode, busiCode, treatmentId, userId);
        ImSessionJskfHistoryEntity imSessionJskfHistoryEntity = imSessionJskfHistoryRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        IMQueryTargetSdkAccountRspVO rsp = new IMQueryTargetSdkAccountRspVO();
        if (imSessionJskfHistoryEntity == null) {
            return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST, "会话不存在!");
        }
            String sessId = imSessionJskfHistoryEntity.getId();
            List<ImMemberJskfHistoryEntity> memerList = imMemberJskfHistoryRepository.findBySessionId(sessId);
            // As in the other lookups, each match overwrites the response, so the last matching
            // history member in repository order is the one returned.
            memerList.stream().forEach(member -> {
                String accountId = member.getAccountId();
                ImAccountEntity account = accountRepository.findById(accountId).get();
                if (StringUtils.isBlank(userId)) {
                    // 需要根据调用方获取对方的IM信息
                    String appId = account.getAppId();
                    ImApplicationEntity app = appRepository.findById(appId).get();
                    if (app.getAppCode().equals(appCode)) {
                        rsp.setAppCode(app.getAppCode());
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(imSessionJskfHistoryEntity.getRoomNum());
                    }
                } else {
                    // 需要根据查询人的信息获取对方的IM信息
                    String uId = account.getUserId();
                    if (uId.equals(userId)) {
                        rsp.setAppCode(appCode);
                        rsp.setSdkAccount(account.getSdkAccount());
                        rsp.setUserId(account.getUserId());
                        rsp.setRoomNum(imSessionJskfHistoryEntity.getRoomNum());
                    }
                }
            });
        return BaseResponse.success(rsp);
    }

}
