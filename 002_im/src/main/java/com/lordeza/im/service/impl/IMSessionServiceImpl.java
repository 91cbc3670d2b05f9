package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.enums.IMOnlineStatusEnum;
import com.lordeza.im.enums.IMOptPlatformEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.group.service.IMGroupService;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.dto.AutoGenerationStreamidDTO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImOnlineStatusEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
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
import com.lordeza.im.pojo.vo.IMSessionCreateRspVO;
import com.lordeza.im.pojo.vo.IMSessionMemberVO;
import com.lordeza.im.pojo.vo.IMSessionRspVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.mapper.ImOnlineStatusMapper;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.RedisUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
 * Session service: creates single-chat sessions with unique room numbers, resolves session members
 * and IM signatures, and caches online/offline status in Redis.
 */
@Service
public class IMSessionServiceImpl implements IMSessionService {

    private static final Logger log = LoggerFactory.getLogger(IMSessionServiceImpl.class);

    @Autowired
    private RedisUtil redisUtil;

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
    private IMGroupService imGroupService;

    private  final static Logger logger = LoggerFactory.getLogger(IMSessionServiceImpl.class);

    /**
     * Creates the session if needed, then replaces its member rows with the request's members. The
     * response is built in finally, so callers always get success; roomNum and sessionId are null
     * when no session came back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public BaseResponse<Object> saveSingleIMSession(IMSaveSessionReqVO reqVO) {

        logger.info("保存session请求数据:{}", JSON.toJSONString(reqVO,true));

        String busiCode = reqVO.getBusiCode();
        // A null treatment id becomes the text "null" here, which is why findMaxRoomNumAndSave
        // checks for that string.
        String treatmentId = String.valueOf(reqVO.getTreatmentId());
        IMSaveSessionBO bo;
        if (StringUtils.isNotEmpty(reqVO.getBusiNodeCode())) {
            bo = new IMSaveSessionBO(reqVO.getBusiNodeCode(), busiCode, treatmentId, reqVO.getCreateUser(), "1");
        } else {
            bo = new IMSaveSessionBO(busiCode, treatmentId, reqVO.getCreateUser(), "1");
        }

        RLock lock = null;
        ImSessionEntity finalSession = null;
        try {
            // The same lock name is taken again inside findMaxRoomNumAndSave. Redisson locks are
            // reentrant, so that inner call does not block, and its unlock only lowers the hold
            // count.
            lock = redissonClient.getLock("im_create_session");
            // Lease of 10 seconds: the lock frees itself if the work runs longer, and unRedisLock
            // then skips the unlock.
            lock.lock(10, TimeUnit.SECONDS);
            ImSessionEntity session = findMaxRoomNumAndSave(bo);
            finalSession = session;
            String sessionId = session.getId();
            // 每次保存都先删除数据库中的关联关系再保存
            List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);
            // Old members are deleted and the same list is cleared and reused to collect the new
            // ones, so each save fully replaces the membership.
            if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
                memberRepository.deleteAll(memberList);
                memberList.clear();
            }
            List<IMSessionMemberVO> reqMemList = reqVO.getMemberList();
            List<String> sdkAccounts = new ArrayList<>();

            reqMemList.stream().forEach(member -> {

                // Cleared per member, so each pushAccount call carries only this member's sdk
                // account.
                sdkAccounts.clear();
                String appCode = member.getAppCode();
                String userId = member.getUserId();

                ImApplicationEntity app = appRepository.findByAppCode(appCode);
                // A member whose app code is unknown is skipped with only a log line, so the saved
                // membership can be smaller than the request.
                if (app == null) {
                    logger.info("根据编码[{}]查询应用时为空!", appCode);
                    return;
                }
                String appId = app.getId();
                IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, appCode, userId, "");
                ImAccountEntity account = accountService.saveOrQueryAccount(accountBO);
                String accountId = account.getId();

                IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), account.getSdkAccount(), accountId);
                System.out.println("###创建session时查询sig");
                ImSigEntity sigEntity = sigService.saveSig(sigBo);

                log.info("创建session时查询sig:{}", sigEntity);

                ImMemberEntity me = new ImMemberEntity();
                me.setAccountId(accountId);
                me.setDoctorId(member.getDoctorId());
                me.setPatIdCard(member.getPatIdCard());
                me.setSessionId(sessionId);
                me.setPatientId(member.getPatientId());
                me.setMixFlowType(member.getFlowType());
                memberList.add(me);
                sdkAccounts.add(account.getSdkAccount());
                //业务码为ZXZX时，生成streamID
                try {
                    if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(busiCode)) {
                        AutoGenerationStreamidDTO dto = new AutoGenerationStreamidDTO();
                        dto.setAppCode(member.getAppCode());
                        dto.setUserId(member.getUserId());
                        dto.setBusiCode(busiCode);
                        dto.setGroupId(session.getGroupId());
                        dto.setRoomNum(session.getRoomNum());
                        dto.setSessionId(sessionId);
                        String streamid = imGroupService.autoGenerationStreamid(dto);
                        log.info("在线会诊复诊,生成streamID:{}",streamid);
                    }
                } catch (Exception e) {
                    log.error("在线会诊复诊，异常 " + e.getMessage());
                }
                pushAccountService.pushAccount(app.getAppSdkId(), sdkAccounts);
            });

            if (CollectionUtils.isNotEmpty(memberList) && !memberList.isEmpty()) {
                log.info("保存成员信息到member表，成员数：{}", memberList.size());
                memberRepository.saveAll(memberList);
            }
        } catch (Exception e) {
            log.error("创建单聊会话异常", e);
        } finally {
            unRedisLock(lock);
            IMSessionCreateRspVO rsp = new IMSessionCreateRspVO();
            rsp.setRoomNum(Objects.nonNull(finalSession)?finalSession.getRoomNum():null);
            rsp.setSessionId(Objects.nonNull(finalSession)?finalSession.getId():null);
            return BaseResponse.success(rsp);
        }
    }

    /**
     * Redisson's unlock throws if the current thread no longer holds the lock, for example after
     * the 10-second lease expired, so holding is checked first.
     */
    private void unRedisLock(RLock lock) {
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
     * Returns the existing session for busiCode and treatmentId, or creates one with the next room
     * number. Numbering starts at 1000000; if the current max is 1000042 the new room is 1000043.
     * The lock keeps two creators from reading the same max.
     */
    @Override
    public ImSessionEntity findMaxRoomNumAndSave(IMSaveSessionBO bo) {
        String busiCode = bo.getBusiCode();
        String treatmentId = bo.getTreatmentId();
        RLock lock = null;
        String sessionType = bo.getSessionType();
        ImSessionEntity sessionEntity = null;
        try {
            lock = redissonClient.getLock("im_create_session");
            lock.lock(10, TimeUnit.SECONDS);
            logger.info("获取锁成功: {} ", lock.getName());
            //先查询，是否存在
            if (StringUtils.isNotEmpty(treatmentId) && !treatmentId.equals("null")) {
                sessionEntity = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            }

            if (sessionEntity == null) {
                Long currentMaxRoomNum = sessionRepository.findByRoomNumMax();
                long maxRoomNum = 1000000L;
                if (currentMaxRoomNum != null) {
                    maxRoomNum = currentMaxRoomNum + 1;
                }

                sessionEntity = new ImSessionEntity();
                // Any sessionType other than "1" or "2" returns a new, unsaved entity with no id.
                if ("1".equals(sessionType)) {
                    sessionEntity.setBusiCode(busiCode);
                    sessionEntity.setCreateUser(bo.getCreateUser());
                    sessionEntity.setRoomNum(maxRoomNum);
                    sessionEntity.setTreatmentId(treatmentId);
                    sessionEntity.setType("1");
                    sessionEntity.setBusiNodeCode(bo.getBusiNodeCode());
                    sessionRepository.saveAndFlush(sessionEntity);
                } else if ("2".equals(sessionType)) {
                    sessionEntity.setBusiCode(busiCode);
                    sessionEntity.setCreateUser(bo.getCreateUser());
                    sessionEntity.setRoomNum(maxRoomNum);
                    sessionEntity.setTreatmentId(treatmentId);
                    sessionEntity.setType("2");
                    sessionEntity.setBusiNodeCode(bo.getBusiNodeCode());
                    sessionRepository.saveAndFlush(sessionEntity);
                }
            }
        } finally {
            unRedisLock(lock);
        }
        return sessionEntity;
    }

    @Override
    public BaseResponse<List<IMSessionRspVO>> batchGetSession(IMBatchGetSessionReqVO reqVO) {
        String busiCode = reqVO.getBusiCode();
        List<IMSessionRspVO> rsp = new ArrayList<>();
        if (Objects.nonNull(reqVO.getSessionId())) {
            rsp = rspList(reqVO.getSessionId(), busiCode);
        } else {
            rsp = rspList(reqVO.getTreatmentId(), busiCode);
        }
        return BaseResponse.success(rsp);
    }

    /**
     * Entries that match no session are dropped, so the result can be shorter than the request.
     * Each member's account and app must exist, because Optional.get throws when they are absent.
     * A signature is fetched or saved for every member on each call.
     */
    public List<IMSessionRspVO> rspList(List<String> reqList, String busiCode) {
        List<IMSessionRspVO> rsp = new ArrayList<>();
        reqList.stream().forEach(treatId -> {
            ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatId);
            if (session == null) {
                return;
            }
            String sessionId = session.getId();
            IMSessionRspVO rspVO = new IMSessionRspVO();
            rspVO.setBusiCode(busiCode);
            rspVO.setGroupId(session.getGroupId());
            rspVO.setRoomNum(session.getRoomNum());
            rspVO.setTreatmentId(session.getTreatmentId());
            rspVO.setSessionId(session.getId());
            List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);
            List<IMGetSessionMemberVo> rspMemList = new ArrayList<>();
            memberList.stream().forEach(member -> {
                String accountId = member.getAccountId();
                ImAccountEntity account = accountRepository.findById(accountId).get();
                String appId = account.getAppId();
                ImApplicationEntity appEntity = appRepository.findById(appId).get();
                IMGetSessionMemberVo accRsp = new IMGetSessionMemberVo();
                accRsp.setAppCode(appEntity.getAppCode());
                accRsp.setSdkAccount(account.getSdkAccount());
                IMSaveSigBO sigBo = new IMSaveSigBO(appEntity.getAppSdkId(), appEntity.getAppSdkKey(), account.getSdkAccount(), accountId);
                ImSigEntity sig = sigService.saveSig(sigBo);
                accRsp.setSig(sig.getAccountSig());
                accRsp.setUserId(account.getUserId());
                accRsp.setFlowType(member.getMixFlowType());
                rspMemList.add(accRsp);
            });
            rspVO.setMemberList(rspMemList);
            rsp.add(rspVO);
        });
        return rsp;
    }

    @Override
    public BaseResponse<Object> batchGetStatus(IMBatchGetStatusReqVO reqVO) {

        List<IMBatchGetStatusDataVO> reqData = reqVO.getData();
        List<IMBatchGetStatusRspVO> rsp = new ArrayList<>();
        reqData.stream().forEach(data -> {
            List<String> userIds = data.getUserId();
            String appCode = data.getAppCode();

            ImApplicationEntity app = appRepository.findByAppCode(appCode);

            String appId = app.getId();
            List<ImAccountEntity> accountList = accountRepository.queryOnLineStatus(appId, userIds);

            IMBatchGetStatusRspVO rspVO = new IMBatchGetStatusRspVO();
            rspVO.setAppCode(appCode);
            List<IMAccountStatusDataVO> rspDataList = new ArrayList<>();
            accountList.stream().forEach(account -> {
                IMAccountStatusDataVO rspData = new IMAccountStatusDataVO();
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
        String appCode = reqVO.getAppCode();
        String busiCode = reqVO.getBusiCode();
        String userId = reqVO.getUserId();

        logger.info("查询对方IM相关信息:appCode:{} = {} = sessionId:{} = treatmentId:{} ==userId:{}", appCode, busiCode, String.valueOf(reqVO.getSessionId()), String.valueOf(reqVO.getTreatmentId()), userId);
        ImSessionEntity sessionEntity = null;
        if (StringUtils.isNotEmpty(reqVO.getSessionId())) {
            sessionEntity = sessionRepository.findByIdAndBusiCode(reqVO.getSessionId(), busiCode);
        } else {
            sessionEntity = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, reqVO.getTreatmentId());
        }
        if (sessionEntity == null) {
            return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST, "会话不存在!");
        }

        String sessId = sessionEntity.getId();

        List<ImMemberEntity> memerList = memberRepository.findBySessionId(sessId);
        IMQueryTargetSdkAccountRspVO rsp = new IMQueryTargetSdkAccountRspVO();
        ImSessionEntity finalSessionEntity = sessionEntity;
        memerList.stream().forEach(member -> {
            String accountId = member.getAccountId();
            ImAccountEntity account = accountRepository.findById(accountId).get();
            // Without a userId the member is matched by app code, otherwise by user id. When
            // several members match, the last one wins.
            if (StringUtils.isBlank(userId)) {
                String appId = account.getAppId();
                ImApplicationEntity app = appRepository.findById(appId).get();
                if (app.getAppCode().equals(appCode)) {
                    rsp.setAppCode(app.getAppCode());
                    rsp.setSdkAccount(account.getSdkAccount());
                    rsp.setUserId(account.getUserId());
                    rsp.setRoomNum(finalSessionEntity.getRoomNum());
                }
            } else {
                String uId = account.getUserId();
                // The stored account user id must not be null here.
                if (uId.equals(userId)) {
                    rsp.setAppCode(appCode);
                    rsp.setSdkAccount(account.getSdkAccount());
                    rsp.setUserId(account.getUserId());
                    rsp.setRoomNum(finalSessionEntity.getRoomNum());
                }
            }
        });
        return BaseResponse.success(rsp);
    }

    /**
     * 用户在线状态变更
     */
    @Override
    public BaseResponse<Object> updateOnlineStatus(IMUpdateOnlineStatusReqVO reqVO) {

        log.info("用户在线状态变更 IMUpdateOnlineStatusReqVO:{}", JSON.toJSONString(reqVO));
        //需要更新的实体
        ImOnlineStatusEntity onlineStatusEntity = new ImOnlineStatusEntity();
        // Copies the request properties whose names match onto the entity.
        BeanUtils.copyProperties(reqVO, onlineStatusEntity);
        //判断用户状态是否变化
        int updateStatus = onlineStatusMapper.updateIMOnlineStatus(onlineStatusEntity);
        // A result of 0 means no row changed; the Redis handling below still runs.
        if (updateStatus == 0) {
            log.info("用户在线状态无变化");
        }
        //微信--小程序用户离线
        String sdkAccount = reqVO.getSdkAccount();
        //是否是微信小程序
        boolean wxOpt = IMOptPlatformEnum.WX_H5.name().equalsIgnoreCase(reqVO.getOptPlatform());
        // The Redis keys use different layouts. For sdkAccount "A1", statusKey is "A1_OFFLINE" and
        // pushMsgKey is "OFFLINE_MSGA1", with no separator.
        boolean offline = IMOnlineStatusEnum.OFFLINE.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        //微信状态在线
        boolean online = IMOnlineStatusEnum.ONLINE.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        //当前用户离线redis key
        String statusKey = sdkAccount + "_" + IMOnlineStatusEnum.OFFLINE.name();
        //离线时发送消息的key
        String pushMsgKey = PushBusiMsgTypeEnum.OFFLINE_MSG.name().concat(sdkAccount);
        //当前是否是第一次推送
        boolean firstMsg = true;
        boolean hasKey = redisUtil.hasKey(pushMsgKey);
        if (hasKey) {
            String offlineMsg = (String) redisUtil.get(pushMsgKey);
            // firstMsg is false only when the stored value contains "NoFirst". In that case the
            // running countdown key is left untouched.
            if (StringUtils.isNotEmpty(offlineMsg) && offlineMsg.contains("NoFirst")) {
                firstMsg = false;
            }
        }
        log.info("进入判断==缓存用户离/在线状态==是否离线:{},是否是第一条推送:{}",offline,firstMsg);
        //微信:当前用户离线,缓存用户离线状态
        if (wxOpt && offline) {
            log.info("小程序主动发起离线==缓存小程序用户离线状态,sdkAccount:{}",sdkAccount);
            redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
            //缓存为true标识:当前用户首次推送离线消息
            if (firstMsg) {
                log.info("小程序主动发起离线==》未推送过消息");
                // Expires after 3 * 60 = 180, the three-minute window named in the logs. Setting
                // it only on the first offline keeps a repeated offline from restarting the
                // countdown.
                redisUtil.set(pushMsgKey, sdkAccount, 3 * 60);
            } else {
                log.info("小程序主动发起离线==》在三分钟消息倒计时中，不修改");
            }
        } else if (wxOpt && online) {
            log.info("wx-->小程序上线了==缓存状态信息清空");
            // Coming back online removes both keys, so the next offline starts a new countdown.
            redisUtil.del(statusKey);
            redisUtil.del(pushMsgKey);
        }

        //腾讯回调--APP用户离线状态
        boolean disConn = IMOnlineStatusEnum.DISCONNECT.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        boolean login = IMOnlineStatusEnum.LOGIN.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        boolean logout = IMOnlineStatusEnum.LOGOUT.name().equalsIgnoreCase(reqVO.getOnlineStatus());
        //腾讯回调--APP用户离线状态--处理患者
        if (IMOptPlatformEnum.WEB.name().equalsIgnoreCase(reqVO.getOptPlatform()) && sdkAccount.endsWith("EHOS_PATIENT")) {//患者APP
            log.info("腾讯状态回调--小程序用户iM状态更新,IMOnlineStatus:{}", JSON.toJSONString(reqVO));
            //web + 患者
            if (disConn || logout) {
                log.info("腾讯回调发起===缓存小程序用户离线状态,sdkAccount:{}",sdkAccount);
                redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
                //缓存为true标识:当前用户首次推送离线消息
                if (firstMsg) {
                    log.info("tx发起离线==》未推送过消息");
                    redisUtil.set(pushMsgKey, sdkAccount, 3 * 60);
                } else {
                    log.info("tx主动发起离线==》在三分钟消息倒计时中，不修改");
                }
            } else if (login) {//用户上线了
                log.info("tx-->小程序上线了==缓存状态信息清空");
                redisUtil.del(statusKey);
                redisUtil.del(pushMsgKey);
            } else {
                log.info("腾讯状态回调--未知的状态[{}]变更", reqVO.getOnlineStatus());
            }
        }

        // Doctors are matched by the account suffix alone, on any platform. Only the offline
        // marker is kept for them, with no push-message countdown.
        if (sdkAccount.endsWith("EHOS_DOCTOR")) {//医生
            if (disConn || logout) {
                log.info("腾讯回调发起===缓存医生离线状态,sdkAccount:{}",sdkAccount);
                redisUtil.set(statusKey, IMOnlineStatusEnum.OFFLINE.name());
            } else if (login) {//用户上线了
                //医生端，若上线，则清空离线状态key
                log.info("腾讯回调发起-->缓存医生上线了==缓存状态信息清空");
                redisUtil.del(statusKey, IMOnlineStatusEnum.ONLINE.name());
            } else {
                log.info("腾讯状态回调--未知的状态[{}]变更", reqVO.getOnlineStatus());
            }
        }
        return BaseResponse.success();
    }
}
