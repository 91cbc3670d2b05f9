package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.tormeria.framework.utils.JsonUtil;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.bo.TencentSendMsgRspBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgRelationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.entity.ImSingleMsgRelationEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.PushGroupMsgDataVO;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgDataVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImGroupMsgRelationRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.ImSingleMsgRelationRepository;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMPushMsgService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.RandomUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * 消息推送具体实现类
 */
@Service
public class IMPushMsgServiceImpl extends BaseService implements IMPushMsgService {

    @Autowired
    private ImSessionRepository sessionRepository;

    @Autowired
    private ImApplicationRepository appRepository;

    @Autowired
    private IMAccountService accountService;

    @Autowired
    private IMSigService sigService;

    @Autowired
    private ImMessageRepository messageRepository;

    @Autowired
    private IMPushAccountService pushAccountService;

    @Autowired
    private ImSingleMsgRelationRepository singleMsgRelationRepository;

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private ImGroupMsgRepository groupMsgRepository;

    @Autowired
    private ImGroupMsgRelationRepository groupMsgRelationRepository;

    @Autowired
    private ImMemberRepository memberRepository;

    private static final Logger log = LoggerFactory.getLogger(IMPushMsgServiceImpl.class);

    /**
     * 推送地址在缓存Map中的键
     */
    private static final String SEND_MSG_URL = "sendmsgurl";

    /**
     * 腾讯消息类型
     */
    private static final String MSG_TYPE = "MsgType";

    /**
     * 腾讯消息体内容
     */
    private static final String MSG_CONTENT = "MsgContent";

    /**
     * 消息体
     */
    private static final String MSG_BODY = "MsgBody";

    @Override
    public BaseResponse<Object> pushSingleMsg(PushSingleMsgReqVO reqVO) {
        log.info("单聊消息入参：{}",JsonUtil.convertObject(reqVO));
        String busiCode = reqVO.getBusiCode();
        //查询会话
        ImSessionEntity session = null;
        // A non-empty sessionId takes precedence. uniqueId is used as the treatment id only when
        // sessionId is empty.
        if (StringUtils.isNotEmpty(reqVO.getSessionId())) {
            session = sessionRepository.findByIdAndBusiCode(reqVO.getSessionId(),busiCode);
        } else {
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,reqVO.getUniqueId());
        }

        if (session == null) {
            log.error("会话不存在:busiCode={},sessionId={},treatmentId={}",busiCode,String.valueOf(reqVO.getSessionId()),String.valueOf(reqVO.getUniqueId()));
            return BaseResponse.error("会话不存在!");
        }
        //获得单聊消息
        List<PushSingleMsgDataVO> msgDatas = reqVO.getMsgData();

        String sessionId = session.getId();
        //按照消息类型分组
        Map<String, List<PushSingleMsgDataVO>> mapByActionType = msgDatas.stream()
                .collect(Collectors.groupingBy(
                        PushSingleMsgDataVO::getActionType));
        // Messages are sent one action type at a time, so the caller's order is kept only within a
        // type. The order of the groups follows the HashMap and is not defined. Types other than
        // "user" or "system" (compared case-insensitively) are dropped without error, and success
        // is still returned.
        mapByActionType.forEach((actionType,msg) -> {
            if ("user".equalsIgnoreCase(actionType)) {
                pushUserSingleMsg(sessionId,msg);
            }
            else if ("system".equalsIgnoreCase(actionType)) {
                pushSystemSingleMsg(sessionId,msg);
            }
        });

        return BaseResponse.success();
    }

    /**
     * 推送用户消息
     */
    private void pushUserSingleMsg(String sessionId,List<PushSingleMsgDataVO> msgData) {
        String TENCENT_SEND_MSG_SINGLE_URL = txImUrl.concat("/v4/openim/sendmsg");
        //组装请求腾讯接口的url以及参数,循环调用
        Map<String, String> postMap = new HashMap <>(16);
        final String sendmsgurl = SEND_MSG_URL;

        msgData.stream().forEach(msg -> {
            AccountVO fromAccount = msg.getFromAccount();
            AccountVO toAccount = msg.getToAccount();
            JSONObject jsonObject = new JSONObject();
            String fromAppCode = fromAccount.getAppCode();
            String toAppCode = toAccount.getAppCode();
            String fromUserId = fromAccount.getUserId();
            String toUserId = toAccount.getUserId();
            //1.发出方查询/保存sdk_account
            //查询应用
            ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
            String fromAppId = fromApp.getId();
            IMSaveAccountBO fAccBo = new IMSaveAccountBO(fromAppId, fromAppCode, fromUserId, null);
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fAccBo);
            jsonObject.put("From_Account", fAccount.getSdkAccount());
            //2.接收方查询/保存sdk_account
            //查询应用
            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
            IMSaveAccountBO toAccBo = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBo);
            jsonObject.put("To_Account", tAccount.getSdkAccount());

            // The signed URL is built once per call, from the first message's recipient app. Every
            // later message in the batch reuses it, even when it targets another app. This also
            // means saveSig runs once per batch rather than once per message.
            if (postMap.isEmpty()) {
                postMap.put(sendmsgurl, createPostTencentUrl(TENCENT_SEND_MSG_SINGLE_URL, toApp));
            }
            //自定义消息同步给其它终端
            jsonObject.put("SyncOtherMachine", 2);

            //消息随机数
            jsonObject.put("MsgRandom", RandomUtil.getMin2MaxBetweenRandom(
                            1, 99999));
            //消息时间戳
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            //组装消息体MsgBody
            List<JSONObject> bodyList = new ArrayList <>();
            JSONObject msgBody = new JSONObject();
            //文本消息类型
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);

            // syncFlag is a delay in milliseconds, slept on the calling thread before each send,
            // so delays add up across the batch. For example, three messages with syncFlag 500
            // wait 1.5 s in total. If interrupted, the interrupt flag is restored and the message
            // is still sent.
            Long syncFlag = msg.getSyncFlag();
            if(syncFlag!=null && syncFlag>0){
                try {
                    Thread.sleep(syncFlag);
                } catch (InterruptedException e) {
                    log.error("pushUserSingleMsg=发送单聊消息程序睡眠异常:{}", e);
                    Thread.currentThread().interrupt();
                }
            }

            String post2TxResult = RestTemplateUtils.post(postMap.get(sendmsgurl), jsonObject, MediaType.APPLICATION_JSON_UTF8);

            // A return inside the forEach lambda only skips this message. Remaining messages are
            // still sent, and the caller still gets success.
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return ;
            }
            log.info("发送单聊消息腾讯返回 ： {}",post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            // Only an ActionStatus of "FAIL" counts as failure. Any other value, including a
            // missing one, goes on to store the message.
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return ;
            }
            //推送成功后插入单聊消息
            ImMessageEntity singleMsg = new ImMessageEntity();

            // The new msgId is the stored maximum plus one. For example, a maximum of 41 gives 42.
            Long currentMaxMsgId = messageRepository.findByMsgIdMax();
            singleMsg.setMsgId(currentMaxMsgId+1);
            singleMsg.setApiMsgId(rspBO.getMsgSeq());
            singleMsg.setMessage(msg.getMessage());
            //默认用户消息
            singleMsg.setMsgType("TIMTextElem");
            singleMsg.setOptPlatform("Linux");
            singleMsg.setReceiverId(tAccount.getId());
            singleMsg.setSenderId(fAccount.getId());
            singleMsg.setSessionId(sessionId);
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            // MsgTime in the response is in seconds and is multiplied by 1000L to get
            // milliseconds. For example, 1700000000 becomes 1700000000000. The 1000L literal makes
            // the product a long.
            singleMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss",rspBO.getMsgTime().intValue()*1000L));

            // The record is written only after the remote send succeeded. A message that failed to
            // send leaves no row.
            messageRepository.saveAndFlush(singleMsg);
        });
    }

    /**
     * 推送后台发送出来的信息
     */
    private void pushSystemSingleMsg(String sessionId,List<PushSingleMsgDataVO> msgData) {
        String TENCENT_SEND_MSG_SINGLE_URL = txImUrl.concat("/v4/openim/sendmsg");
        //组装请求腾讯接口的url以及参数,循环调用
        Map<String, String> postMap = new HashMap <>(16);
        final String sendmsgurl = SEND_MSG_URL;

        msgData.stream().forEach(msg -> {
            AccountVO toAccount = msg.getToAccount();
            JSONObject jsonObject = new JSONObject();
            String toAppCode = toAccount.getAppCode();
            String toUserId = toAccount.getUserId();

            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);

            // An unknown app code skips only this message. The rest of the batch continues.
            if(toApp == null){
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!",toAppCode);
                return ;
            }
            //获取发送者userId
            String sysAdmin = toApp.getSysAdmin();

            IMSaveAccountBO toAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBO);
            final String sdkAccount = tAccount.getSdkAccount();
            List<String> accounts = new ArrayList<String>(){
                /**
                 * 通过add方法添加参数（接收方账号）
                 */
                private static final long serialVersionUID = 1L;
                {
                    add(sdkAccount);
                }
            };
            log.info("发送系统消息时上传账号:{}",sdkAccount);
            // The recipient's sdk account is pushed to the app's SDK id before the message is sent
            // to it.
            pushAccountService.pushAccount(toApp.getAppSdkId(),accounts);
            //组装发送参数
            jsonObject.put("To_Account", sdkAccount);

            if (postMap.isEmpty()) {
                postMap.put(sendmsgurl, createPostTencentUrl(TENCENT_SEND_MSG_SINGLE_URL, toApp));
            }
            //同步其它端
            Integer random = RandomUtil.getMin2MaxBetweenRandom(1, Integer.MAX_VALUE);
            jsonObject.put("SyncOtherMachine", 2);
            jsonObject.put("MsgRandom", random);
            jsonObject.put("MsgTimeStamp",DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));


            //组装消息体MsgBody
            List<JSONObject> bodyList = new ArrayList <>();
            JSONObject msgBody = new JSONObject();
            //系统消息类型(自定义消息类型)
            msgBody.put(MSG_TYPE, "TIMCustomElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Data", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);

            Long syncFlag = msg.getSyncFlag();
            if(syncFlag!=null && syncFlag>0){
                try {
                    Thread.sleep(syncFlag);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("pushUserSingleMsg=发送单聊消息程序睡眠异常:{}", e);
                }
            }
            log.info("最终发送数据:{}", JSON.toJSONString(jsonObject,true));

            String post2TxResult = RestTemplateUtils.post(postMap.get(sendmsgurl), jsonObject,MediaType.APPLICATION_JSON_UTF8);
            log.info("请求返回结果:{}",post2TxResult);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return ;
            }
            log.info("发送单聊系统消息腾讯返回: {}",post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return ;
            }
            //推送成功后插入单聊消息
            ImMessageEntity singleMsg = new ImMessageEntity();

            Long currentMaxMsgId = messageRepository.findByMsgIdMax();
            singleMsg.setMsgId(currentMaxMsgId+1);
            singleMsg.setApiMsgId(String.valueOf(random));
            singleMsg.setMessage(msg.getMessage());
            //系统消息
            singleMsg.setMsgType("system");
            singleMsg.setOptPlatform("Linux");
            singleMsg.setReceiverId(tAccount.getId());

            // The admin account is resolved only after a successful send, so a failed send creates
            // no sender lookup.
            IMSaveAccountBO fromAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), sysAdmin, "管理员");
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fromAccBO);
            singleMsg.setSenderId(fAccount.getId());

            singleMsg.setSessionId(sessionId);
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            singleMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss",rspBO.getMsgTime().intValue()*1000L));

            messageRepository.saveAndFlush(singleMsg);

            //保存单聊消息关联关系
            ImSingleMsgRelationEntity msgRelation = new ImSingleMsgRelationEntity();
            msgRelation.setReceiverId(tAccount.getId());
            msgRelation.setSingleMsgId(singleMsg.getId());
            singleMsgRelationRepository.saveAndFlush(msgRelation);
        });
    }

    /**
     * 发送群聊消息
     * @param reqVO 群聊消息
     */
    @Override
    public BaseResponse<Object> pushGroupMsg(PushGroupMsgReqVO reqVO) {
        log.info("发送群组信息入参：{}",JsonUtil.convertObject(reqVO));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        //查询会话
        ImSessionEntity session = null;
        if (StringUtils.isNotEmpty(reqVO.getSessionId())) {
            session = sessionRepository.findByIdAndBusiCode(reqVO.getSessionId(),busiCode);
        } else {
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,treatmentId);
        }

        if (session == null) {
            return BaseResponse.error("会话不存在!");
        }
        //获得群组消息
        List<PushGroupMsgDataVO> msgDatas = reqVO.getMsgData();
        //按照消息类型分组
        Map<String, List<PushGroupMsgDataVO>> mapByActionType = msgDatas.stream()
                .collect(Collectors.groupingBy(
                        PushGroupMsgDataVO::getActionType));

        // The lambda needs an effectively final copy because session is assigned in two branches.
        ImSessionEntity finalSession = session;
        mapByActionType.forEach((actionType,msg) -> {
            if ("user".equalsIgnoreCase(actionType)) {
                pushUserGroupMsg(finalSession,msg);
            }
            else if ("system".equalsIgnoreCase(actionType)) {
                pushSystemGroupMsg(finalSession,msg);
            }
        });

        return BaseResponse.success();
    }

    /**
     * 发送用户信息
     */
    public void pushUserGroupMsg(ImSessionEntity session,List<PushGroupMsgDataVO> msgData) {
        String TENCENT_SEND_MSG_GROUP_COMMON_URL = txImUrl.concat("/v4/group_open_http_svc/send_group_msg");
        //组装请求腾讯接口的url以及参数,循环调用
        Map<String, String> postMap = new HashMap <>(16);
        final String sendmsgurl = SEND_MSG_URL;

        msgData.stream().forEach(msg -> {
            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();
            JSONObject jsonObject = new JSONObject();
            AccountVO account = msg.getFromAccount();
            if (account != null) {
                String fromAppCode = account.getAppCode();
                String fromUserId = account.getUserId();
                ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);

                // As with single messages, the first message's app decides the signed URL for the
                // whole batch.
                if (postMap.isEmpty()) {
                    postMap.put(sendmsgurl, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_COMMON_URL, fromApp));
                }
                IMSaveAccountBO accountBO = new IMSaveAccountBO(fromApp.getId(),fromAppCode, fromUserId, "");
                ImAccountEntity fromAccount = accountService.saveOrQueryAccount(accountBO);
                jsonObject.put("From_Account", fromAccount.getSdkAccount());
                groupMsg.setSenderId(fromAccount.getId());
            }
            else {
                log.info("没有指定发送者！");
                ImApplicationEntity tempApplication = getApplication(session);
                IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(), tempApplication.getSysAdmin(), "管理员");
                ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
                groupMsg.setSenderId(tempAccount.getId());


                if (postMap.isEmpty()) {
                    postMap.put(sendmsgurl, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_COMMON_URL, tempApplication));
                }
            }

            //组装群组请求参数
            jsonObject.put("GroupId", session.getGroupId());
            jsonObject.put("Random", RandomUtil.getMin2MaxBetweenRandom(
                            1, 99999));


            //组装消息体MsgBody
            List<JSONObject> bodyList = new ArrayList <>();
            JSONObject msgBody = new JSONObject();

            //文本消息类型
            msgBody.put("MsgType", "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", msg.getMessage());
            msgBody.put("MsgContent", msgContent);
            bodyList.add(msgBody);
            jsonObject.put("MsgBody", bodyList);
            // Both the before-send and after-send callbacks are listed in ForbidCallbackControl
            // for these messages.
            List<String> forBidList =  new ArrayList<>();
            forBidList.add("ForbidBeforeSendMsgCallback");
            forBidList.add("ForbidAfterSendMsgCallback");
            jsonObject.put("ForbidCallbackControl",forBidList);
            jsonObject.put("OnlineOnlyFlag",1);
            log.info("{}---组装发送的数据：---{}",msg.getActionType(), JSON.toJSONString(jsonObject,true));

            Long syncFlag = msg.getSyncFlag();
            if(syncFlag!=null && syncFlag>0){
                try {
                    Thread.sleep(syncFlag);
                } catch (InterruptedException e) {
                    log.error("pushUserGroupMsg=发送群聊消息程序睡眠异常:{}", e);
                    Thread.currentThread().interrupt();

                }
            }


            String post2TxResult = RestTemplateUtils.post(postMap.get(sendmsgurl), jsonObject, MediaType.APPLICATION_JSON_UTF8);

            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return ;
            }
            log.info("发送群聊消息腾讯返回 ： {}",post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return ;
            }
            //推送成功后插入群组聊天消息记录
            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            groupMsg.setMsgId(currentMaxMsgId+1);
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            groupMsg.setMsgContent(msg.getMessage());
            groupMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss",rspBO.getMsgTime().intValue()*1000L));
            groupMsg.setMsgType("TIMTextElem");
            groupMsg.setOptPlatform("linux");
            groupMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            groupMsg.setSessionId(session.getId());

            groupMsgRepository.saveAndFlush(groupMsg);
        });
    }

    /**
     * 发送系统消息
     */
    public void pushSystemGroupMsg(ImSessionEntity session,List<PushGroupMsgDataVO> msgData) {
        String TENCENT_SEND_MSG_GROUP_SYSTEM_URL = txImUrl.concat("/v4/group_open_http_svc/send_group_system_notification");
        //组装请求腾讯接口的url以及参数,循环调用
        Map<String, String> postMap = new HashMap <>(16);
        final String sendmsgurl = SEND_MSG_URL;
        List<String> groupMsgRelationList = new ArrayList <>();

        msgData.stream().forEach(msg -> {
            // groupMsgRelationList is shared across iterations and cleared at the start of each
            // one. This relies on the stream running sequentially, one message at a time.
            groupMsgRelationList.clear();
            JSONObject jsonObject = new JSONObject();

            //获得消息接收者
            List<AccountVO> accountList = msg.getToAccount();

            //指定了接收者
            if (accountList != null && !accountList.isEmpty()) {
                List<String> sdkAccount = new ArrayList <>();
                accountList.stream().forEach(account -> {
                    String toAppCode = account.getAppCode();
                    String toUserId = account.getUserId();
                    ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
                    IMSaveAccountBO accountBO1 = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, "");
                    ImAccountEntity toAccount = accountService.saveOrQueryAccount(accountBO1);
                    sdkAccount.add(toAccount.getSdkAccount());
                    groupMsgRelationList.add(toAccount.getId());
                });

                jsonObject.put("ToMembers_Account", sdkAccount);
            }
            else {
                //未指定接收者
                log.info("没有指定接收者！");
            }

            // The sender, and on the first message the signed URL, always come from the session's
            // app, never from the recipients' apps.
            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();
            ImApplicationEntity tempApplication = getApplication(session);
            IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(), tempApplication.getSysAdmin(), "管理员");
            ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
            groupMsg.setSenderId(tempAccount.getId());
            if (postMap.isEmpty()) {
                postMap.put(sendmsgurl, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_SYSTEM_URL, tempApplication));
            }
            //组装群组请求参数
            jsonObject.put("GroupId", session.getGroupId());
            jsonObject.put("Content", msg.getMessage());

            Long syncFlag = msg.getSyncFlag();
            if(syncFlag!=null && syncFlag>0){
                try {
                    Thread.sleep(syncFlag);
                } catch (InterruptedException e) {
                    log.error("pushSystemGroupMsg=发送群聊消息程序睡眠异常:{}", e);
                    Thread.currentThread().interrupt();
                }
            }


            log.info("请求url {}",TENCENT_SEND_MSG_GROUP_SYSTEM_URL);
            log.info("请求参数 {}",jsonObject.toJSONString());

            String post2TxResult = RestTemplateUtils.post(postMap.get(sendmsgurl), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            log.info("请求结果 {}",post2TxResult);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return ;
            }
            log.info("发送群聊消息腾讯返回 ： {}",post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return ;
            }
            //推送成功后插入群组聊天消息记录
            try {
                // If emoji conversion throws, the error is logged and the record is still saved
                // without content.
                groupMsg.setMsgContent(EmojiConvertUtil.emojiConvert(msg.getMessage()));
            } catch (Exception e) {
                log.error("转换Emoji表情异常:{}", msg.getMessage());
            }
            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            groupMsg.setMsgId(currentMaxMsgId+1);
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            // Time fields come from the local clock, not from the response, unlike user group
            // messages.
            groupMsg.setMsgTime(DateUtils.getCurrentDateToString());
            // The stored type is the action type as received, so it may be "system" in any letter
            // case, for example "SYSTEM".
            groupMsg.setMsgType(msg.getActionType());
            groupMsg.setOptPlatform("linux");
            groupMsg.setTimeStamp(DateUtils.getSecondTimestamp(new Date()));
            groupMsg.setSessionId(session.getId());

            groupMsgRepository.saveAndFlush(groupMsg);

            //保存群组聊天消息关联关系
            if (accountList != null && !accountList.isEmpty()) {
                Set<ImGroupMsgRelationEntity> relationSet = new HashSet <>();
                groupMsgRelationList.stream().forEach(groupRelation -> {
                    ImGroupMsgRelationEntity groupMsgRelation = new ImGroupMsgRelationEntity();
                    groupMsgRelation.setGroupMsgId(groupMsg.getId());
                    groupMsgRelation.setReceiverId(groupRelation);
                    relationSet.add(groupMsgRelation);
                });
                groupMsgRelationRepository.saveAll(relationSet);
            }
        });
    }
    /**
     * Picks the first member with a patientId that is neither blank nor "0". Otherwise it falls
     * back to the first member of the session. It returns that member's account's application, or
     * null if the account or the application is not found.
     */
    private ImApplicationEntity getApplication(ImSessionEntity session) {
        String sessionId = session.getId();
        //获取应用id 管理员id
        List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);

        Map<String, String> map = new HashMap <>(16);
        final String key = "key";

        List <ImMemberEntity> patients = memberList.stream().filter(member -> StringUtils.isNotBlank(member.getPatientId()) && !"0".equals(member.getPatientId())).collect(Collectors.toList());

        if (patients != null && !patients.isEmpty()) {
            map.put(key,patients.get(0).getAccountId());
        }
        else {
            map.put(key,memberList.get(0).getAccountId());
        }



        Optional <ImAccountEntity> account =  accountRepository.findById(map.get(key));
        if (account.isPresent()) {
            Optional <ImApplicationEntity> application = appRepository.findById(account.get().getAppId());
            if (application.isPresent()) {
                return application.get();
            }
        }

        return null;
    }
    /**
     * 初始化参数返回url地址
     */
    private String createPostTencentUrl(String prefixUrl, ImApplicationEntity app) {
        String appId = app.getId();
        String userId = app.getSysAdmin();
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, "", userId, "管理员");
        ImAccountEntity accountEntity = accountService.saveOrQueryAccount(accountBO);
        String accountId = accountEntity.getId();
        IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(),userId, accountId);

        ImSigEntity sig = sigService.saveSig(sigBo);
        StringBuilder urlBuilder = new StringBuilder(prefixUrl);
        urlBuilder.append("?usersig=").append(sig.getAccountSig()).append("&")
                .append("identifier=").append(userId).append("&")
                .append("sdkappid=").append(app.getAppSdkId()).append("&")
                .append("random=").append(99999999).append("&")
                .append("contenttype=").append("json");
        return urlBuilder.toString();
    }

    /**
     * 主动撤回推送自定义消息
     */
    @Override
    @Async
    public BaseResponse <Object> pushRecallMsg(String sdkAccount, String busiCode, String sessionId , String treatmentId,String clientMsgId) {
        log.info("异步==》进入消息撤回自定义消息推送,主动撤回方账号sdkAccount={},busiCode={},sessionId={},treatmentId={}",sdkAccount,busiCode,sessionId,treatmentId);
        //1.查询会话,根据会话信息查询会话成员信息，userId,appcode,objname
        List<PushSingleMsgDataVO> list = new ArrayList <>();
        PushSingleMsgDataVO msgDataVO = new PushSingleMsgDataVO();
        ImSessionEntity session = null;
        //查询会话
        if (StringUtils.isNotEmpty(sessionId) && !sessionId.equals("null")) {
            session = sessionRepository.findByIdAndBusiCode(sessionId,busiCode);
        } else {
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,treatmentId);
        }
        if (session == null) {
            log.info("异步==》进入消息撤回自定义消息推送,会话不存在sessionId={},treatmentId={}",sessionId,treatmentId);
            return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST);
        }
        //获得会话成员列表信息
        List<ImMemberEntity> memberList = memberRepository.findBySessionId(session.getId());
        log.info("会话信息session={},成员信息:{}",JSON.toJSONString(session),JSON.toJSONString(memberList));
        // Every session member gets a recall notice. The recalling account gets "你撤回了一条消息" and
        // every other member gets "对方撤回了一条消息". If a member's account is missing, the loop stops
        // with an error, and members earlier in the list have already been notified.
        for (ImMemberEntity member : memberList) {
            String accountId = member.getAccountId();
            Optional <ImAccountEntity> optional = accountRepository.findById(accountId);
            if (!optional.isPresent()) {
                log.info("根据会话成员查询成员SDK账号,账号不存在:{}",accountId);
                return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST,"账号不存在");
            }
            ImAccountEntity imAccountEntity = optional.get();
            if (imAccountEntity.getSdkAccount().equals(sdkAccount)) {
                log.info("进入消息撤回自定义消息推送，主动撤回方，账号信息:{}",JSON.toJSONString(imAccountEntity));
                // The app code is the second '*'-separated part of the sdk account. For example,
                // "a*b*c" gives "b". The account must contain at least one '*'.
                String[] split = sdkAccount.split("\\*");
                AccountVO vo = new AccountVO();
                vo.setUserId(imAccountEntity.getUserId());
                vo.setAppCode(split[1]);
                // fromAccount is only a placeholder, because pushSystemSingleMsg never reads it.
                msgDataVO.setFromAccount(new AccountVO());
                //设置自定义消息类型（ system 类型）可直接发送
                msgDataVO.setActionType("system");
                JSONObject msgJson = new JSONObject();
                msgJson.put("messageType","1");
                msgJson.put("businessCode",busiCode);
                msgJson.put("action","recall");
                msgJson.put("admissionId",treatmentId);
                JSONObject json = new JSONObject();
                json.put("text","你撤回了一条消息");
                json.put("clientMsgId",clientMsgId);
                msgJson.put("data",json);
                String msg = JSON.toJSONString(msgJson);
                msgDataVO.setMessage(msg);
                msgDataVO.setToAccount(vo);
                // The same msgDataVO and list are overwritten for every member. This works only
                // because pushSystemSingleMsg finishes with them before the next iteration.
                list.clear();
                list.add(msgDataVO);
                log.info("消息撤回方消息推送==》会话id:{},参数:{}",session.getId(),JSON.toJSONString(list));
                pushSystemSingleMsg(session.getId(), list);
            }
            else {
                String otherSdkAccount = imAccountEntity.getSdkAccount();
                // Same rule as for the recalling account: the second '*'-separated part is the app
                // code.
                String[] split = otherSdkAccount.split("\\*");
                AccountVO vo = new AccountVO();
                vo.setUserId(imAccountEntity.getUserId());
                vo.setAppCode(split[1]);
                msgDataVO.setFromAccount(new AccountVO());
                //设置自定义消息类型（ system 类型）可直接发送
                msgDataVO.setActionType("system");
                JSONObject msgJson = new JSONObject();
                msgJson.put("messageType","1");
                msgJson.put("businessCode",busiCode);
                msgJson.put("action","recall");
                msgJson.put("admissionId",treatmentId);
                JSONObject json = new JSONObject();
                json.put("text","对方撤回了一条消息");
                json.put("clientMsgId",clientMsgId);
                msgJson.put("data",json);
                String msg = JSON.toJSONString(msgJson);
                msgDataVO.setMessage(msg);
                msgDataVO.setToAccount(vo);
                list.clear();
                list.add(msgDataVO);
                log.info("对方消息撤回==》会话id:{},参数:{}",session.getId(),JSON.toJSONString(list));
                pushSystemSingleMsg(session.getId(), list);
            }
        }
        return BaseResponse.success();
    }

}
