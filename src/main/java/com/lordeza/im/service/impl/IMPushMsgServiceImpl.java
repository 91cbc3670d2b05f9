/*
 * Pushes single-chat and group messages for a business session to the Tencent IM REST service and
 * records sent messages in the local database. Each public entry point finds the session by
 * business code and treatment id, first in the jskf session table and then in the regular one,
 * groups the message items by action type and hands each group to a user or system sender. The
 * senders loop over their items, pass any item with a positive syncFlag to a delay queue, resolve
 * or create the IM accounts involved, post JSON through signed URLs cached from
 * createPostTencentUrl, and most of them store a row with a Redis-counted id when Tencent does not
 * answer FAIL. For single chats the jskf flag picks the jskf tables or the regular ones, and
 * pushRecallMsg reuses the system sender to notify every session member of a recall.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.bo.TencentSendMsgRspBO;
import com.lordeza.im.pojo.bo.TencentSingleMsgExtBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgRelationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImMemberJskfEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImMessageJskfEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.entity.ImSingleMsgRelationEntity;
import com.lordeza.im.pojo.entity.ImSingleMsgRelationJskfEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.PushGroupMsgDataVO;
import com.lordeza.im.pojo.vo.PushGroupMsgReqVO;
import com.lordeza.im.pojo.vo.PushSingleMsgDataVO;
import com.lordeza.im.pojo.vo.PushSingleMsgReqVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImGroupMsgRelationRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMemberJskfRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImMessageJskfRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionJskfRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.ImSingleMsgRelationJskfRepository;
import com.lordeza.im.repository.ImSingleMsgRelationRepository;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMPushMsgService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RabbitMqUtils;
import com.lordeza.im.util.RandomUtil;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are all field-injected; it holds no mutable state of its
 * own between calls.
 */
@Service
public class IMPushMsgServiceImpl extends BaseService implements IMPushMsgService {
    /**
     * Regular session table, searched only when the jskf session table has no row for the business
     * code and treatment id.
     */
    @Autowired
    private ImSessionRepository sessionRepository;
    @Autowired
    private ImApplicationRepository appRepository;
    /**
     * Looks up or creates the local IM account for an app and user; every sender calls it before
     * putting an SDK account name into a request or a sender id into a row.
     */
    @Autowired
    private IMAccountService accountService;
    /**
     * Saves and returns the user signature that createPostTencentUrl writes into the request URL.
     */
    @Autowired
    private IMSigService sigService;
    @Autowired
    private ImMessageRepository messageRepository;
    /**
     * Imports SDK accounts on the Tencent side; only the single-chat system sender calls it,
     * before each post.
     */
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

    /**
     * The four jskf repositories mirror the regular session, message, single relation and member
     * tables, and are used when a session is found in the jskf session table.
     */
    @Autowired
    private ImSessionJskfRepository imSessionJskfRepository;
    @Autowired
    private ImMessageJskfRepository imMessageJskfRepository;
    @Autowired
    private ImSingleMsgRelationJskfRepository imSingleMsgRelationJskfRepository;
    @Autowired
    private ImMemberJskfRepository imMemberJskfRepository;

    /**
     * Receives the unread-count push that follows a stored user message when the business code is
     * JTYS.
     */
    @Autowired
    private  IMBusiPushService imBusiPushService;

    /**
     * Passed with the JSON payload and the delay to RabbitMqUtils.sendMessageDelayedOrder for
     * every item with a positive syncFlag.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;
    /**
     * Holds the message id counters, one key per message table, each seeded from that table's
     * current maximum id.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 日志
     */
    private static final Logger log = LoggerFactory.getLogger(IMPushMsgServiceImpl.class);
    /**
     * Used only as the single map key for the cached URL in the group senders, not as an address.
     */
    private static final String SEND_MSG_URL = "sendmsgurl";
    /**
     * MSG_TYPE, MSG_CONTENT and MSG_BODY are field names of the Tencent message body: MsgBody is
     * an array of elements, each an object with MsgType and MsgContent.
     */
    private static final String MSG_TYPE = "MsgType";
    private static final String MSG_CONTENT = "MsgContent";
    private static final String MSG_BODY = "MsgBody";

    /**
     * Handles a single-chat request whose user items are both sent and stored, unlike
     * pushSingleUserMsg. A match in the jskf session table sets zkFlag so the senders write to the
     * jskf tables; otherwise the regular table must match or an error response is returned without
     * sending anything.
     */
    @Override
    public BaseResponse<Object> pushSingleMsg(PushSingleMsgReqVO reqVO) {
        log.info("单聊消息入参：{}",JsonUtils.convertObject(reqVO));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getUniqueId();
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        // sessionId and zkFlag are reassigned in the branch below, so the lambda later uses
        // effectively final copies of them.
        String sessionId = "";
        Boolean zkFlag = false;
        if (Objects.isNull(imSessionJskfEntity)) {
            ImSessionEntity session = this.sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (session == null) {
                log.error("会话不存在:busiCode={},treatmentId={}", busiCode, treatmentId);
                return BaseResponse.error("会话不存在!");
            }
            sessionId = session.getId();
        } else {
            sessionId = imSessionJskfEntity.getId();
            zkFlag = true;
        }
        // The grouping below uses a HashMap, so user and system groups run in map order rather
        // than input order; a null actionType makes groupingBy throw a NullPointerException, and
        // types other than user or system, compared without case, are grouped but never sent.
        // Example: types "user", "SYSTEM", "user" give a user group of two items and a system
        // group of one.
        List<PushSingleMsgDataVO> msgDatas = reqVO.getMsgData();
        //根据actionType来分组，分别调用系统消息发送和用户间消息发送，之后再存储数据库
        Map<String, List<PushSingleMsgDataVO>> mapByActionType = msgDatas.stream().collect(Collectors.groupingBy(PushSingleMsgDataVO::getActionType));
        // A lambda may only capture effectively final locals, hence these copies of the reassigned
        // values.
        String finalSessionId = sessionId;
        Boolean finalZkFlag = zkFlag;
        mapByActionType.forEach((actionType, msg) -> {
            if ("user".equalsIgnoreCase(actionType)) {
                //用户间消息发送
                this.pushUserSingleMsg(busiCode, finalSessionId, msg, finalZkFlag);
            } else if ("system".equalsIgnoreCase(actionType)) {
                //系统消息发送
                this.pushSystemSingleMsg(busiCode, finalSessionId, msg, finalZkFlag);
            }
        });
        // Success is returned once every group has been handled, whether its items were sent,
        // queued, skipped or failed; failures appear only in the log.
        return BaseResponse.success();
    }

    /**
     * Same session lookup, jskf flag and grouping as pushSingleMsg, but user items go to
     * pushUserSingleMsgNew, which needs each message to be a JSON object and stores no row; system
     * items still go to pushSystemSingleMsg and are stored.
     */
    @Override
    public BaseResponse<Object> pushSingleUserMsg(PushSingleMsgReqVO reqVO) {
        log.info("单聊消息入参：{}",JsonUtils.convertObject(reqVO));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getUniqueId();
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        String sessionId = "";
        Boolean zkFlag = false;
        if (Objects.isNull(imSessionJskfEntity)) {
            ImSessionEntity session = this.sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (session == null) {
                log.error("会话不存在:busiCode={},treatmentId={}", busiCode, treatmentId);
                return BaseResponse.error("会话不存在!");
            }
            sessionId = session.getId();
        } else {
            sessionId = imSessionJskfEntity.getId();
            zkFlag = true;
        }
        // Grouping follows the same rules as in pushSingleMsg: null action types throw and unknown
        // ones are ignored.
        List<PushSingleMsgDataVO> msgDatas = reqVO.getMsgData();
        //根据actionType来分组，分别调用系统消息发送和用户间消息发送
        Map<String, List<PushSingleMsgDataVO>> mapByActionType = msgDatas.stream().collect(Collectors.groupingBy(PushSingleMsgDataVO::getActionType));
        String finalSessionId = sessionId;
        Boolean finalZkFlag = zkFlag;
        mapByActionType.forEach((actionType, msg) -> {
            if ("user".equalsIgnoreCase(actionType)) {
                //用户间消息发送
                this.pushUserSingleMsgNew(busiCode, finalSessionId, msg, finalZkFlag);
            } else if ("system".equalsIgnoreCase(actionType)) {
                //系统消息发送
                this.pushSystemSingleMsg(busiCode, finalSessionId, msg, finalZkFlag);
            }
        });
        return BaseResponse.success();
    }

    /**
     * Sends each user item as a text element followed by a custom element and writes no database
     * row. The message string must parse as a JSON object: its text field feeds the text element
     * and its data field the custom element. SyncOtherMachine is 1 here and 2 in
     * pushUserSingleMsg. The URL map lives for one call and is keyed by receiving app id, so the
     * admin account and signature work in createPostTencentUrl runs once per distinct receiving
     * app.
     */
    private void pushUserSingleMsgNew(String busiCode, String sessionId, List<PushSingleMsgDataVO> msgData,Boolean zkFlag) {

        // The path is appended to the base address inherited from BaseService;
        // createPostTencentUrl adds the query string.
        final String TENCENT_SEND_MSG_SINGLE_URL = this.txImUrl.concat("/v4/openim/sendmsg");
        Map<String, String> postMap = new HashMap<>(16);

        //用户间消息 循环发送
        msgData.stream().forEach(msg -> {

            //延时消息交给消息队列发送
            Long syncFlag = msg.getSyncFlag();
            // A positive syncFlag sends the message through the delay queue, using syncFlag as the
            // delay. The payload carries this element alone. The return skips only this element,
            // so the loop goes on with the next one.
            if(syncFlag != null && syncFlag > 0){
                JSONObject  sendJsonObject = new JSONObject();
                sendJsonObject.put("messageType","1user");
                sendJsonObject.put("msgData",Collections.singletonList(msg));
                sendJsonObject.put("busiCode",busiCode);
                sendJsonObject.put("sessionId",sessionId);
                sendJsonObject.put("zkFlag",zkFlag);
                //消息发送
                RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate,sendJsonObject.toJSONString(),syncFlag);
                return;
            }


            // A null sender or receiver account throws here and ends the whole call, while an
            // unknown app code on either side only logs and skips this item.
            AccountVO fromAccount = msg.getFromAccount();
            AccountVO toAccount = msg.getToAccount();
            JSONObject jsonObject = new JSONObject();
            //-----------获取发送者账号----------------
            String fromAppCode = fromAccount.getAppCode();
            String toAppCode = toAccount.getAppCode();
            String fromUserId = fromAccount.getUserId();
            String toUserId = toAccount.getUserId();
            ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
            if(fromApp == null){
                log.error("推送消息发送方的应用编码fromAppCode = {},查询时为空!",fromAppCode);
                return ;
            }
            String fromAppId = fromApp.getId();
            // The account is created on first use and found afterwards; its SDK account name is
            // the identity used in From_Account and To_Account.
            IMSaveAccountBO fAccBo = new IMSaveAccountBO(fromAppId, fromAppCode, fromUserId, null);
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fAccBo);
            jsonObject.put("From_Account", fAccount.getSdkAccount());
            //-----------获取发送者账号----------------
            //-----------获取接收者账号----------------
            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
            if(toApp == null){
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!",toAppCode);
                return ;
            }
            IMSaveAccountBO toAccBo = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBo);
            jsonObject.put("To_Account", tAccount.getSdkAccount());
            //-----------获取接收者账号----------------
            //生成链接
            if (!postMap.containsKey(toApp.getId())) {
                // Only the first item for a given receiving app builds the URL; later items for
                // that app reuse the same signed URL.
                postMap.put(toApp.getId(), createPostTencentUrl(TENCENT_SEND_MSG_SINGLE_URL, toApp));
            }
            jsonObject.put("SyncOtherMachine", 1);
            //随机数
            jsonObject.put("MsgRandom", RandomUtil.getMin2MaxBetweenRandom(1, 99999));
            //消息时间戳
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            // MsgBody 第一个元素为文本消息的消息体,第二个为 自定义消息数据
            List<JSONObject> bodyList = new ArrayList<>();
            // The text element is built first and then replaced when msgType is set, so the body
            // always has exactly one element before the custom one.
            JSONObject msgBody = new JSONObject();
            // The text and data lookups below need a JSON object here, so message text that is not
            // a JSON object cannot be sent by this method.
            JSONObject messageJsonObj = JSONObject.parseObject(msg.getMessage());
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", messageJsonObj.get("text"));
            msgBody.put(MSG_CONTENT, msgContent);
            // A non-null msgType turns the first element into an element of that type whose Data
            // is the whole message re-encoded as a JSON string, so {"text":"hi"} travels as
            // "{\"text\":\"hi\"}" with its quotes escaped.
            if (Objects.nonNull(msg.getMsgType())) {
                msgBody.clear();
                msgBody.put(MSG_TYPE, msg.getMsgType());
                msgContent.clear();
                msgContent.put("Data", JSONObject.toJSONString(msg.getMessage()));
                msgBody.put(MSG_CONTENT, msgContent);
            }
            bodyList.add(msgBody);

            // The custom element carries the message's data field as MsgContent, whatever value
            // that field holds.
            JSONObject customBody = new JSONObject();
            customBody.put(MSG_TYPE, "TIMCustomElem");
            customBody.put(MSG_CONTENT, messageJsonObj.get("data"));
            bodyList.add(customBody);

            jsonObject.put(MSG_BODY, bodyList);
            log.info("发送单聊消息腾讯入参：{}", jsonObject);
            // The URL is looked up again by receiving app id, which the check above guarantees is
            // present.
            String post2TxResult = RestTemplateUtils.post(postMap.get(toApp.getId()), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            // The item's message is overwritten with its plain text right after the post, whether
            // or not the send worked, so the caller's list holds text afterwards; String.valueOf
            // turns a missing text field into "null".
            msg.setMessage(String.valueOf(messageJsonObj.get("text")));
            // An empty reply or a FAIL status only logs, and the loop moves on to the next item;
            // this method stores nothing in any case.
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送单聊消息腾讯返回 ： {}", post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return;
            }
        });

    }

    /**
     * 推送用户消息
     *
     * @param sessionId
     * @param msgData
     * @return void
     */
    private void pushUserSingleMsg(String busiCode, String sessionId, List<PushSingleMsgDataVO> msgData,Boolean zkFlag) {
        // Sends each user item as one element and stores a message row for each item Tencent
        // accepts. Without msgType the message goes out unchanged as text, so it need not be JSON;
        // with msgType it must parse as TencentSingleMsgExtBO when the row is built. Rows go to
        // the jskf message table when zkFlag is true and to the regular table otherwise, and only
        // the regular branch triggers the unread-count push. No single-message relation row is
        // written here.
        final String TENCENT_SEND_MSG_SINGLE_URL = this.txImUrl.concat("/v4/openim/sendmsg");
        Map<String, String> postMap = new HashMap<>(16);

        //用户间消息 循环发送
        msgData.stream().forEach(msg -> {


            //延时消息交给消息队列发送
            Long syncFlag = msg.getSyncFlag();
            // A positive syncFlag sends this element to the delay queue, tagged "1user".
            // The return skips only this element, and the remaining messages are still handled
            // here.
            if(syncFlag != null && syncFlag > 0){
                JSONObject  sendJsonObject = new JSONObject();
                sendJsonObject.put("messageType","1user");
                sendJsonObject.put("msgData",Collections.singletonList(msg));
                sendJsonObject.put("busiCode",busiCode);
                sendJsonObject.put("sessionId",sessionId);
                sendJsonObject.put("zkFlag",zkFlag);
                //消息发送
                RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate,sendJsonObject.toJSONString(),syncFlag);
                return;
            }


            // As in pushUserSingleMsgNew, a null account throws and ends the call, while unknown
            // app codes only skip the item.
            AccountVO fromAccount = msg.getFromAccount();
            AccountVO toAccount = msg.getToAccount();

            JSONObject jsonObject = new JSONObject();

            //-----------获取发送者账号----------------
            String fromAppCode = fromAccount.getAppCode();
            String toAppCode = toAccount.getAppCode();
            String fromUserId = fromAccount.getUserId();
            String toUserId = toAccount.getUserId();
            ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
            if(fromApp == null){
                log.error("推送消息发送方的应用编码fromAppCode = {},查询时为空!",fromAppCode);
                return ;
            }
            String fromAppId = fromApp.getId();
            IMSaveAccountBO fAccBo = new IMSaveAccountBO(fromAppId, fromAppCode, fromUserId, null);
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fAccBo);
            jsonObject.put("From_Account", fAccount.getSdkAccount());
            //-----------获取发送者账号----------------

            //-----------获取接收者账号----------------
            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
            if(toApp == null){
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!",toAppCode);
                return ;
            }
            IMSaveAccountBO toAccBo = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBo);
            jsonObject.put("To_Account", tAccount.getSdkAccount());
            //-----------获取接收者账号----------------


            //生成链接
            if (!postMap.containsKey(toApp.getId())) {
                postMap.put(toApp.getId(), createPostTencentUrl(TENCENT_SEND_MSG_SINGLE_URL, toApp));
            }
            // 2 here, where pushUserSingleMsgNew sends 1 for the same field.
            jsonObject.put("SyncOtherMachine", 2);
            //随机数
            jsonObject.put("MsgRandom", RandomUtil.getMin2MaxBetweenRandom(1, 99999));
            //消息时间戳
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            // MsgBody 第一个元素为文本消息的消息体,第二个为 自定义消息数据（选填）。未选的可不填
            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            // The raw message string is the text, with no parsing.
            msgContent.put("Text", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);

            // With a msgType the element carries that type and the message as an escaped JSON
            // string in Data, as in pushUserSingleMsgNew; the stored row below records something
            // different for such items.
            if (Objects.nonNull(msg.getMsgType())) {
                msgBody.clear();
                msgBody.put(MSG_TYPE, msg.getMsgType());
                msgContent.clear();
                msgContent.put("Data", JSONObject.toJSONString(msg.getMessage()));
                msgBody.put(MSG_CONTENT, msgContent);
            }
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);
            log.info("发送单聊消息腾讯入参：{}", jsonObject);
            String post2TxResult = RestTemplateUtils.post(postMap.get(toApp.getId()), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送单聊消息腾讯返回 ： {}", post2TxResult);
            // MsgSeq and MsgTime from the reply are read only after the empty and FAIL checks, and
            // both feed the stored row.
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return;
            }
            // The row is filled as a regular ImMessageEntity even for jskf sessions and copied
            // into the jskf entity just before saving.
            ImMessageEntity singleMsg = new ImMessageEntity();
            if(zkFlag){
                // The new id is the next number of the table's counter, which starts above the
                // table's current maximum, so ids keep rising by one and concurrent sends get
                // distinct ids.
                Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));
            }else{
            //单聊消息记录
                Long currentMaxMsgId = messageRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
            }

            // The reply's MsgSeq becomes the API message id, tying the stored row to Tencent's
            // record.
            singleMsg.setApiMsgId(rspBO.getMsgSeq());
            singleMsg.setMessage(msg.getMessage());
            // For typed items the stored content is the attacheUrl of the message parsed as
            // TencentSingleMsgExtBO after line feeds are removed; plain text items store the
            // message itself.
            if (Objects.nonNull(msg.getMsgType())) {
                TencentSingleMsgExtBO extBo = JsonUtils.convertObject(msg.getMessage().replaceAll("\n", ""), TencentSingleMsgExtBO.class);
                singleMsg.setMessage(extBo.getAttacheUrl());
            }
            // Any typed item is recorded as TIMImageElem from platform Web, whatever msgType was
            // actually sent; plain text is recorded as TIMTextElem from Linux.
            singleMsg.setMsgType("TIMTextElem");
            singleMsg.setOptPlatform("Linux");
            if (Objects.nonNull(msg.getMsgType())) {
                singleMsg.setMsgType("TIMImageElem");
                singleMsg.setOptPlatform("Web");
            }
            singleMsg.setReceiverId(tAccount.getId());
            singleMsg.setSenderId(fAccount.getId());
            singleMsg.setSessionId(sessionId);
            // MsgTime in the reply is in seconds; multiplying the int value by 1000L is done in
            // long arithmetic, so 1,000 seconds becomes 1,000,000 milliseconds with no int
            // overflow for large values.
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            singleMsg.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, rspBO.getMsgTime().intValue() * 1000L));


            if(zkFlag){
                ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
                // copyProperties copies same-named readable and writable properties, so the jskf
                // entity must keep ImMessageEntity's property names for id, content and times to
                // carry over.
                BeanUtils.copyProperties(singleMsg,singleJskfMsg);
                imMessageJskfRepository.saveAndFlush(singleJskfMsg);
            }else{
                messageRepository.saveAndFlush(singleMsg);
                //如果是聚通医生那么需要往下游推送未读消息数量
                if(BusiCodeEnum.JTYS.getBusiCodeEnumValue().equals(busiCode)){
                    // The push receives the saved row, so the id generated by saveAndFlush is
                    // already set on it.
                    imBusiPushService.pushUnreadMsg(busiCode, BusiPushTypeEnum.MSG_JTYS_UN_READ,singleMsg);
                }
            }
        });

    }

    /**
     * 推送系统消息
     *
     * @param sessionId
     * @param msgData
     * @return void
     */
    private void pushSystemSingleMsg(String busiCode, String sessionId, List<PushSingleMsgDataVO> msgData,Boolean zkFlag) {
        // Sends each system item as one custom element to one receiver, with no From_Account in
        // the request, then stores the message and a receiver relation row. The receiver's SDK
        // account is imported on the Tencent side before each send. The recorded sender is the
        // receiving app's system admin account, and the stored API message id is the random number
        // sent, not a sequence from the reply.
        final String TENCENT_SEND_MSG_SINGLE_URL = this.txImUrl.concat("/v4/openim/sendmsg");
        Map<String, String> postMap = new HashMap<>(16);
        msgData.stream().forEach(msg -> {


            //延时消息交给消息队列发送
            Long syncFlag = msg.getSyncFlag();
            // A positive syncFlag sends this element to the delay queue, tagged
            // "1system". This payload carries no busiCode, unlike the user variant. The return
            // skips only this element.
            if(syncFlag != null && syncFlag > 0){
                JSONObject  sendJsonObject = new JSONObject();
                sendJsonObject.put("messageType","1system");
                sendJsonObject.put("msgData",Collections.singletonList(msg));
                sendJsonObject.put("sessionId",sessionId);
                sendJsonObject.put("zkFlag",zkFlag);

                //消息发送
                RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate,sendJsonObject.toJSONString(),syncFlag);
                return;
            }

            // A null receiver account throws and ends the call; an unknown receiving app only logs
            // and skips this item.
            AccountVO toAccount = msg.getToAccount();

            JSONObject jsonObject = new JSONObject();

            String toAppCode = toAccount.getAppCode();
            String toUserId = toAccount.getUserId();

            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);

            if(toApp == null){
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!",toAppCode);
                return ;
            }

            // sysAdmin is read here but used only after a successful send, to resolve the recorded
            // sender.
            String sysAdmin = toApp.getSysAdmin();
            IMSaveAccountBO toAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBO);
            String sdkAccount = tAccount.getSdkAccount();
            // Double-brace initialisation: an anonymous ArrayList subclass adds the one SDK
            // account in its initializer, and declares serialVersionUID because ArrayList is
            // Serializable.
            List<String> accounts = new ArrayList<String>() {
                private static final long serialVersionUID = 1L;

                {
                    add(sdkAccount);
                }
            };
            log.info("发送系统消息时上传账号:{}", sdkAccount);
            // The import runs before every send, including for accounts already known to Tencent.
            this.pushAccountService.pushAccount(toApp.getAppSdkId(), accounts);

            jsonObject.put("To_Account", sdkAccount);
            //生成链接
            if (!postMap.containsKey(toApp.getId())) {
                postMap.put(toApp.getId(), createPostTencentUrl(TENCENT_SEND_MSG_SINGLE_URL, toApp));
            }

            // The same random value goes out as MsgRandom and is later saved as apiMsgId; its
            // bounds are 1 and Integer.MAX_VALUE, wider than the 1 to 99999 used for user
            // messages.
            Integer random = RandomUtil.getMin2MaxBetweenRandom(1, Integer.MAX_VALUE);
            jsonObject.put("SyncOtherMachine", 2);
            //随机数
            jsonObject.put("MsgRandom", random);
            //消息时间戳
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            // MsgBody 只有一个自定义消息元素
            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            msgBody.put(MSG_TYPE, "TIMCustomElem");
            JSONObject msgContent = new JSONObject();
            // Data is the message string unchanged; for recall notices it is the JSON text built
            // in pushRecallMsg.
            msgContent.put("Data", msg.getMessage());

            msgBody.put(MSG_CONTENT, msgContent);
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);
            log.info("最终发送数据:{}", JSON.toJSONString(jsonObject, true));
            String post2TxResult = RestTemplateUtils.post(postMap.get(toApp.getId()), jsonObject, MediaType.APPLICATION_JSON_UTF8);

            log.info("请求返回结果:{}", post2TxResult);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送单聊系统消息腾讯返回: {}", post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return;
            }
            //保存信息记录到数据库
            ImMessageEntity singleMsg = new ImMessageEntity();
            // Ids come from the same per-table Redis counters as user messages, so system and user
            // rows in one table share one sequence.
            if(zkFlag){
                Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));
            }else{
                //单聊消息记录
                Long currentMaxMsgId = messageRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
            }
            // Stored as a string because apiMsgId holds the reply's MsgSeq in the user senders.
            singleMsg.setApiMsgId(String.valueOf(random));
            singleMsg.setMessage(msg.getMessage());
            singleMsg.setMsgType("system");
            singleMsg.setOptPlatform("Linux");
            singleMsg.setReceiverId(tAccount.getId());
            // The sender account is resolved only after a successful send, for the receiving app's
            // admin user with the admin nickname.
            IMSaveAccountBO fromAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), sysAdmin, "管理员");
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fromAccBO);
            singleMsg.setSenderId(fAccount.getId());
            singleMsg.setSessionId(sessionId);
            // Same seconds-to-milliseconds conversion as for user messages.
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            singleMsg.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, rspBO.getMsgTime().intValue() * 1000L));

            // Each relation row needs the id that saveAndFlush generates, so the message is saved
            // before its relation in both branches.
            if(zkFlag){
                ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
                BeanUtils.copyProperties(singleMsg,singleJskfMsg);
                imMessageJskfRepository.saveAndFlush(singleJskfMsg);

                // The relation points at the jskf entity's own id, not at the unsaved regular
                // entity.
                ImSingleMsgRelationJskfEntity msgRelationJskf = new ImSingleMsgRelationJskfEntity();
                msgRelationJskf.setSingleMsgId(singleJskfMsg.getId());
                msgRelationJskf.setReceiverId(tAccount.getId());
                imSingleMsgRelationJskfRepository.saveAndFlush(msgRelationJskf);

            }else{
                messageRepository.saveAndFlush(singleMsg);
                //记录接收者
                ImSingleMsgRelationEntity msgRelation = new ImSingleMsgRelationEntity();
                // singleMsg.getId() is set by the saveAndFlush just above.
                msgRelation.setSingleMsgId(singleMsg.getId());
                msgRelation.setReceiverId(tAccount.getId());
                this.singleMsgRelationRepository.saveAndFlush(msgRelation);
            }
        });
    }


    /**
     * 推送群组消息
     *
     * @param reqVO -
     * @return -
     */
    @Override
    public BaseResponse<Object> pushGroupMsg(PushGroupMsgReqVO reqVO) {
        // Resolves the session for a group request and sends user and system items to the group
        // senders. A jskf session is copied property by property into a new ImSessionEntity so
        // both senders take one type; no jskf flag is kept, and group rows for either kind of
        // session go to the same group tables. A missing session returns an error response without
        // a log line.
        log.info("发送群组信息入参：{}", JsonUtils.convertObject(reqVO));
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();

        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        // This empty entity is replaced by the regular lookup, or serves as the copy target when
        // the jskf session exists.
        ImSessionEntity session = new ImSessionEntity();
        if (Objects.isNull(imSessionJskfEntity)) {
            session = this.sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (session == null) {
                return BaseResponse.error("会话不存在!");
            }
        }else{
            // Only properties that share names with ImSessionEntity carry over, including the id
            // and group id the senders read.
            BeanUtils.copyProperties(imSessionJskfEntity,session);
        }
        List<PushGroupMsgDataVO> msgDatas = reqVO.getMsgData();
        // Same grouping rules as the single-chat entry points: null action types throw and unknown
        // ones are ignored.
        Map<String, List<PushGroupMsgDataVO>> mapByActionType = msgDatas.stream().collect(Collectors.groupingBy(PushGroupMsgDataVO::getActionType));
        // Captured copy, since session is reassigned above.
        ImSessionEntity finalSession = session;
        mapByActionType.forEach((actionType, msg) -> {
            if ("user".equalsIgnoreCase(actionType)) {
                //用户群消息发送
                this.pushUserGroupMsg(finalSession, msg);
            } else if ("system".equalsIgnoreCase(actionType)) {
                //系统消息发送
                this.pushSystemGroupMsg(finalSession, msg);
            }
        });
        return BaseResponse.success();
    }

    /**
     * 用户群消息推送
     *
     * @param session
     * @param msgData
     */
    public void pushUserGroupMsg(ImSessionEntity session, List<PushGroupMsgDataVO> msgData) {
        // Sends each user item to the session's group through the group message endpoint and
        // stores a group message row for each accepted item. The sender is the item's fromAccount
        // when given; otherwise the request has no From_Account and the row's sender is the admin
        // of the application found by getApplication. The method is public and needs a session
        // whose id and group id are set.
        final String TENCENT_SEND_MSG_GROUP_COMMON_URL = this.txImUrl.concat("/v4/group_open_http_svc/send_group_msg");
        Map<String, String> postMap = new HashMap<>(16);
        //群组消息 循环发送
        msgData.stream().forEach(msg -> {

            //延时消息交给消息队列发送
            Long syncFlag = msg.getSyncFlag();
            // The delay payload is tagged "2user" and carries this element and the session
            // object instead of a session id.
            if(syncFlag != null && syncFlag > 0){
                JSONObject sendJsonObject = new JSONObject();
                sendJsonObject.put("messageType","2user");
                sendJsonObject.put("msgData",Collections.singletonList(msg));
                // The whole session object is serialized into the delayed payload, not just its
                // id.
                sendJsonObject.put("session",session);
                RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate,sendJsonObject.toJSONString(),syncFlag);
                return;
            }

            // The row is created before the send so each branch below can set its sender.
            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();
            JSONObject jsonObject = new JSONObject();
            AccountVO account = msg.getFromAccount();
            if (account != null) {
                String fromAppCode = account.getAppCode();
                String fromUserId = account.getUserId();
                ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
                if(fromApp == null){
                    log.error("推送消息发送方的应用编码fromAppCode = {},查询时为空!",fromAppCode);
                    return ;
                }
                //生成链接
                if (postMap.isEmpty()) {
                    // The map holds one URL under SEND_MSG_URL and is filled only while empty, so
                    // the app of the first item to reach here signs every later request in this
                    // call; items from apps A then B both post with A's URL.
                    postMap.put(SEND_MSG_URL, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_COMMON_URL, fromApp));
                }
                // The empty nickname differs from the null passed by the single-chat senders; how
                // the two are treated is up to saveOrQueryAccount.
                IMSaveAccountBO accountBO = new IMSaveAccountBO(fromApp.getId(), fromAppCode, fromUserId, "");
                ImAccountEntity fromAccount = accountService.saveOrQueryAccount(accountBO);
                jsonObject.put("From_Account", fromAccount.getSdkAccount());
                groupMsg.setSenderId(fromAccount.getId());
            } else {
                // Without a sender the request omits From_Account, and the application is taken
                // from the session's members.
                log.info("没有指定发送者！");
                ImApplicationEntity tempApplication = this.getApplication(session);
                IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(), tempApplication.getSysAdmin(), "管理员");
                ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
                groupMsg.setSenderId(tempAccount.getId());
                //生成链接
                if (postMap.isEmpty()) {
                    postMap.put(SEND_MSG_URL, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_COMMON_URL, tempApplication));
                }
            }
            // For jskf sessions the group id is the one copied in pushGroupMsg.
            jsonObject.put("GroupId", session.getGroupId());
            //随机数
            jsonObject.put("Random", RandomUtil.getMin2MaxBetweenRandom(1, 99999));
            // MsgBody 第一个元素为文本消息的消息体,第二个为 自定义消息数据（选填）。未选的可不填
            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            // A non-null msgType replaces the text element and puts the message, parsed as a JSON
            // object, directly into MsgContent, unlike the single-chat senders, which wrap it as
            // an escaped string in Data.
            if (Objects.nonNull(msg.getMsgType())) {
                msgBody.clear();
                msgBody.put(MSG_TYPE, msg.getMsgType());
                msgBody.put(MSG_CONTENT, JSONObject.parseObject(msg.getMessage()));
            }
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);
            //回调控制
            List<String> forBidList = new ArrayList<>();
            // Both names go into ForbidCallbackControl, which asks the service to skip those send
            // callbacks for this message.
            forBidList.add("ForbidBeforeSendMsgCallback");
            forBidList.add("ForbidAfterSendMsgCallback");
            jsonObject.put("ForbidCallbackControl", forBidList);
            //只发给在线成员
            jsonObject.put("OnlineOnlyFlag", 1);
            log.info("{}---组装发送的数据：---{}", msg.getActionType(), JSON.toJSONString(jsonObject, true));
            // Every request uses the single cached URL, whichever branch built it.
            String post2TxResult = RestTemplateUtils.post(postMap.get(SEND_MSG_URL), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送群聊消息腾讯返回 ： {}", post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return;
            }
            // Same id counter rule as single messages, applied to the group message table.
            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            // The group message table has its own counter key, separate from the single-chat
            // tables.
            groupMsg.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            // The stored content is the raw message, and the type is recorded as TIMTextElem even
            // when a msgType was sent.
            groupMsg.setMsgContent(msg.getMessage());
            groupMsg.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, rspBO.getMsgTime().intValue() * 1000L));
            groupMsg.setMsgType("TIMTextElem");
            groupMsg.setOptPlatform("linux");
            // The reply's MsgTime feeds both the formatted time above and this seconds timestamp.
            groupMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            groupMsg.setSessionId(session.getId());
            groupMsgRepository.saveAndFlush(groupMsg);
        });
    }


    /**
     * 推送系统群消息
     *
     * @param session
     * @param msgData
     */
    public void pushSystemGroupMsg(ImSessionEntity session, List<PushGroupMsgDataVO> msgData) {
        // Sends each system item as a group system notification and stores a group message row
        // plus one relation row per resolved receiver. The notification goes to the listed members
        // when toAccount has entries and to the group without a member list otherwise. The sender
        // is always the admin of the session's application from getApplication. The stored time is
        // the local clock and the stored type is the item's action type.
        final String TENCENT_SEND_MSG_GROUP_SYSTEM_URL = this.txImUrl.concat("/v4/group_open_http_svc/send_group_system_notification");
        Map<String, String> postMap = new HashMap<>(16);
        // Shared across iterations and cleared at the start of each sent item, so it holds only
        // the current item's receivers; the lambdas change its contents without reassigning it.
        List<String> groupMsgRelationList = new ArrayList<>();
        //群组消息 循环发送
        msgData.stream().forEach(msg -> {
            //延时消息交给消息队列发送
            Long syncFlag = msg.getSyncFlag();
            // A positive syncFlag sends this element and the session to the delay queue.
            // The return skips only this element.
            if(syncFlag != null && syncFlag > 0){
                JSONObject sendJsonObject = new JSONObject();
                sendJsonObject.put("messageType","2system");
                sendJsonObject.put("msgData",Collections.singletonList(msg));
                sendJsonObject.put("session",session);
                RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate,sendJsonObject.toJSONString(),syncFlag);
                return;
            }

            groupMsgRelationList.clear();
            JSONObject jsonObject = new JSONObject();
            // Here toAccount is a list of receivers, unlike the single account of the single-chat
            // items.
            List<AccountVO> accountList = msg.getToAccount();
            if (accountList != null && !accountList.isEmpty()) {
                List<String> sdkAccount = new ArrayList<>();
                // A receiver with an unknown app code is left out of both the request and the
                // relation rows while the others still go; that return ends only the inner lambda.
                accountList.stream().forEach(account -> {
                    String toAppCode = account.getAppCode();
                    String toUserId = account.getUserId();
                    ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
                    if(toApp == null){
                        log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!",toAppCode);
                        return ;
                    }
                    IMSaveAccountBO toAccBO = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, "");
                    ImAccountEntity toAccount = accountService.saveOrQueryAccount(toAccBO);
                    sdkAccount.add(toAccount.getSdkAccount());
                    groupMsgRelationList.add(toAccount.getId());
                });
                jsonObject.put("ToMembers_Account", sdkAccount);
            } else {
                log.info("没有指定接收者！");
            }
            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();
            // getApplication runs for every sent item, each time reading the members, the account
            // and the app.
            ImApplicationEntity tempApplication = this.getApplication(session);
            IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(), tempApplication.getSysAdmin(), "管理员");
            ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
            groupMsg.setSenderId(tempAccount.getId());
            //生成链接
            if (postMap.isEmpty()) {
                // As in the user group sender, the URL is built once per call, here always from
                // the session's application.
                postMap.put(SEND_MSG_URL, createPostTencentUrl(TENCENT_SEND_MSG_GROUP_SYSTEM_URL, tempApplication));
            }
            jsonObject.put("GroupId", session.getGroupId());
            // Content carries the message unchanged; only the stored copy passes through the emoji
            // converter.
            jsonObject.put("Content", msg.getMessage());

            log.info("请求url {}", postMap.get(SEND_MSG_URL));
            log.info("请求参数 {}", jsonObject.toJSONString());
            String post2TxResult = RestTemplateUtils.post(postMap.get(SEND_MSG_URL), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            log.info("请求结果 {}", post2TxResult);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送群聊消息腾讯返回 ： {}", post2TxResult);
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return;
            }
            // If conversion throws, the error is logged and the row is still saved, with no
            // content set.
            try {
                groupMsg.setMsgContent(EmojiConvertUtil.emojiConvert(msg.getMessage()));
            } catch (Exception e) {
                log.error("转换Emoji表情异常:{}", msg.getMessage());
            }
            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            groupMsg.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            // MsgTime and TimeStamp come from the local clock at save time, so they can differ
            // from the time in Tencent's reply.
            groupMsg.setMsgTime(DateUtils.getCurrentDateToString());
            // The action type is stored as the caller sent it, "system" or "SYSTEM" alike, since
            // grouping compared without case.
            groupMsg.setMsgType(msg.getActionType());
            groupMsg.setOptPlatform("linux");
            groupMsg.setTimeStamp(DateUtils.getSecondTimestamp(new Date()));
            groupMsg.setSessionId(session.getId());
            groupMsgRepository.saveAndFlush(groupMsg);
            // Relation rows follow the saved message because each needs its generated id; the
            // check looks at the request list, so if every receiver was skipped an empty set is
            // saved.
            if (accountList != null && !accountList.isEmpty()) {
                // Whether the set merges duplicate receivers depends on the entity's equals and
                // hashCode.
                Set<ImGroupMsgRelationEntity> relationSet = new HashSet<>();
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
     * 获取application
     *
     * @param session
     * @return
     */
    private ImApplicationEntity getApplication(ImSessionEntity session) {
        // Finds the application of a session through its members: the first member with a
        // patientId that is neither blank nor "0" wins, otherwise the first member of all. That
        // member's account and then the account's app are loaded by id, and null is returned when
        // either is missing. A session with no members throws IndexOutOfBoundsException at get(0).
        String sessionId = session.getId();
        List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);
        // The one-entry map only carries the chosen account id out of the two branches.
        final Map<String, String> map = new HashMap<>(16);
        final String key = "key";
        List<ImMemberEntity> patients = memberList.stream().filter(member -> StringUtils.isNotBlank(member.getPatientId()) && !"0".equals(member.getPatientId())).collect(Collectors.toList());
        if (patients != null && !patients.isEmpty()) {
            map.put(key, patients.get(0).getAccountId());
        } else {
            map.put(key, memberList.get(0).getAccountId());
        }
        Optional<ImAccountEntity> account = accountRepository.findById(map.get(key));
        if (account.isPresent()) {
            Optional<ImApplicationEntity> application = appRepository.findById(account.get().getAppId());
            if (application.isPresent()) {
                return application.get();
            }
        }
        return null;
    }

    /**
     * Builds a signed request URL for one app by appending query parameters to the given endpoint.
     * It looks up or creates the app's system admin account, then has sigService save a user
     * signature for that account from the app's SDK id and key. The result has the form
     * prefix?usersig=S&identifier=ADMIN&sdkappid=ID&random=99999999&contenttype=json, with random
     * fixed and values appended without URL encoding. Every caller caches the result, so all
     * messages sent with it go out under the admin identity.
     */
    private String createPostTencentUrl(String prefixUrl, ImApplicationEntity app) {
        String appId = app.getId();
        String userId = app.getSysAdmin();
        // The app code is an empty string here, while the senders pass the real app code for the
        // same admin user.
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, "", userId, "管理员");
        ImAccountEntity accountEntity = accountService.saveOrQueryAccount(accountBO);
        String accountId = accountEntity.getId();
        IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), userId, accountId);
        ImSigEntity sig = sigService.saveSig(sigBo);
        //generate post url
        StringBuilder urlBuilder = new StringBuilder(prefixUrl);
        // The parameters are appended in a fixed order, each separated by an ampersand, after a
        // single question mark.
        urlBuilder.append("?usersig=");
        urlBuilder.append(sig.getAccountSig());
        urlBuilder.append("&");
        urlBuilder.append("identifier=");
        urlBuilder.append(userId);
        urlBuilder.append("&");
        urlBuilder.append("sdkappid=");
        urlBuilder.append(app.getAppSdkId());
        urlBuilder.append("&");
        urlBuilder.append("random=");
        urlBuilder.append(99999999);
        urlBuilder.append("&");
        urlBuilder.append("contenttype=");
        urlBuilder.append("json");
        return urlBuilder.toString();
    }


    /**
     * 异步消息撤回自定义消息推送
     *
     * @param sdkAccount  主动撤回方sdkAccount
     * @param busiCode
     * @param treatmentId
     * @return
     */
    @Override
    @Async
    public BaseResponse<Object> pushRecallMsg(String sdkAccount, String busiCode, String treatmentId,String clientMsgId) {
        // Notifies every member of a session that a message was recalled, sending one system item
        // per member through pushSystemSingleMsg. The member whose SDK account equals sdkAccount
        // gets text saying they recalled a message, every other member text saying the other side
        // did, both with clientMsgId. For a jskf session the jskf member table is read and zkFlag
        // true is passed; otherwise the regular tables and zkFlag false. A missing account ends
        // the loop with an error response.
        log.info("异步==》进入消息撤回自定义消息推送,主动撤回方账号sdkAccount={},busiCode={},treatmentId={}",sdkAccount,busiCode,treatmentId);

        List<PushSingleMsgDataVO> list = new ArrayList<>();
        PushSingleMsgDataVO msgDataVO = new PushSingleMsgDataVO();
        // The jskf session table is checked first, as in the push entry points; the two branches
        // below differ only in the member table read and the flag passed on.
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        //  --》获取会话---》根据会话获取成员账号、记录---->根据成员获取sdk账号-->根据统一自定义格式推送

        if(Objects.isNull(imSessionJskfEntity)){
            ImSessionEntity session = this.sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (session == null) {
                log.info("异步==》进入消息撤回自定义消息推送,会话不存在treatmentId={}",treatmentId);
                return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST);
            }
            List<ImMemberEntity> memberList = this.memberRepository.findBySessionId(session.getId());
            log.info("会话信息session={},成员信息:{}",JSON.toJSONString(session),JSON.toJSONString(memberList));
            // Members are handled one at a time in list order, reusing the same item and list;
            // this works because pushSystemSingleMsg finishes with them before the next pass
            // refills them.
            for (ImMemberEntity member : memberList) {
                String accountId = member.getAccountId();
                Optional<ImAccountEntity> optional = accountRepository.findById(accountId);
                // Returning here means members after this one get no notice, while those before it
                // already have theirs.
                if(!optional.isPresent()){
                    log.info("根据会话成员查询成员SDK账号,账号不存在:{}",accountId);
                    return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST,"账号不存在");
                }
                ImAccountEntity imAccountEntity = optional.get();
                // The recaller is found by exact comparison of SDK account names.
                if(imAccountEntity.getSdkAccount().equals(sdkAccount)){
                    log.info("进入消息撤回自定义消息推送，主动撤回方，账号信息:{}",JSON.toJSONString(imAccountEntity));
                    //主动撤回方
                    String[] split = sdkAccount.split("\\*");

                    // The app code is the second "*"-separated part of the SDK account name, so an
                    // account written p*app*u gives "app"; a name with no "*" throws
                    // ArrayIndexOutOfBoundsException at split[1].
                    AccountVO vo = new AccountVO();
                    vo.setUserId(imAccountEntity.getUserId());
                    vo.setAppCode(split[1]);
                    // pushSystemSingleMsg never reads the sender and records the app's admin
                    // instead; no syncFlag is set on the item here.
                    msgDataVO.setFromAccount(new AccountVO());
                    msgDataVO.setActionType("system");
                    // The notice body holds messageType "1", action "recall", the business code
                    // and treatment id as businessCode and admissionId, and a data object with the
                    // display text and clientMsgId; it is sent as custom element Data and stored
                    // as the message.
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("messageType","1");
                    msgJson.put("businessCode",busiCode);
                    msgJson.put("action","recall");
                    msgJson.put("admissionId",treatmentId);
                    JSONObject json = new JSONObject();
                    json.put("text","你撤回了一条消息");
                    json.put("clientMsgId",clientMsgId);
                    msgJson.put("data", json);
                    String msg = JSON.toJSONString(msgJson);
                    msgDataVO.setMessage(msg);
                    msgDataVO.setToAccount(vo);
                    list.clear();
                    list.add(msgDataVO);
                    log.info("消息撤回方消息推送==》会话id:{},参数:{}",session.getId(),JSON.toJSONString(list));
                    // zkFlag false sends the rows to the regular message and relation tables.
                    this.pushSystemSingleMsg(busiCode, session.getId(), list, false);
                }else{
                    //被动撤回方
                    String otherSdkAccount = imAccountEntity.getSdkAccount();
                    String[] split = otherSdkAccount.split("\\*");

                    AccountVO vo = new AccountVO();
                    vo.setUserId(imAccountEntity.getUserId());
                    vo.setAppCode(split[1]);
                    msgDataVO.setFromAccount(new AccountVO());
                    msgDataVO.setActionType("system");
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("messageType","1");
                    msgJson.put("businessCode",busiCode);
                    msgJson.put("action","recall");
                    msgJson.put("admissionId",treatmentId);
                    JSONObject json = new JSONObject();
                    json.put("text","对方撤回了一条消息");
                    json.put("clientMsgId",clientMsgId);
                    msgJson.put("data", json);
                    String msg = JSON.toJSONString(msgJson);
                    msgDataVO.setMessage(msg);
                    msgDataVO.setToAccount(vo);
                    list.clear();
                    list.add(msgDataVO);
                    log.info("对方消息撤回==》会话id:{},参数:{}",session.getId(),JSON.toJSONString(list));
                    this.pushSystemSingleMsg(busiCode, session.getId(), list, false);
                }
            }
        }else{
            // Same loop over the jskf member table; the flag passed on is true, so rows go to the
            // jskf message and relation tables.
            List<ImMemberJskfEntity> memberList = this.imMemberJskfRepository.findBySessionId(imSessionJskfEntity.getId());
            log.info("会话信息session={},成员信息:{}",JSON.toJSONString(imSessionJskfEntity),JSON.toJSONString(memberList));
            for (ImMemberJskfEntity member : memberList) {
                String accountId = member.getAccountId();
                Optional<ImAccountEntity> optional = accountRepository.findById(accountId);
                if(!optional.isPresent()){
                    log.info("根据会话成员查询成员SDK账号,账号不存在:{}",accountId);
                    return BaseResponse.error(ErrorEnum.SESSION_NO_EXIST,"账号不存在");
                }
                ImAccountEntity imAccountEntity = optional.get();
                if(imAccountEntity.getSdkAccount().equals(sdkAccount)){
                    log.info("进入消息撤回自定义消息推送，主动撤回方，账号信息:{}",JSON.toJSONString(imAccountEntity));
                    //主动撤回方
                    String[] split = sdkAccount.split("\\*");

                    AccountVO vo = new AccountVO();
                    vo.setUserId(imAccountEntity.getUserId());
                    vo.setAppCode(split[1]);
                    msgDataVO.setFromAccount(new AccountVO());
                    msgDataVO.setActionType("system");
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("messageType","1");
                    msgJson.put("businessCode",busiCode);
                    msgJson.put("action","recall");
                    msgJson.put("admissionId",treatmentId);
                    JSONObject json = new JSONObject();
                    json.put("text","你撤回了一条消息");
                    json.put("clientMsgId",clientMsgId);
                    msgJson.put("data", json);
                    String msg = JSON.toJSONString(msgJson);
                    msgDataVO.setMessage(msg);
                    msgDataVO.setToAccount(vo);
                    list.clear();
                    list.add(msgDataVO);
                    log.info("消息撤回方消息推送==》会话id:{},参数:{}",imSessionJskfEntity.getId(),JSON.toJSONString(list));
                    this.pushSystemSingleMsg(busiCode, imSessionJskfEntity.getId(), list, true);
                }else{
                    //被动撤回方
                    String otherSdkAccount = imAccountEntity.getSdkAccount();
                    String[] split = otherSdkAccount.split("\\*");

                    AccountVO vo = new AccountVO();
                    vo.setUserId(imAccountEntity.getUserId());
                    vo.setAppCode(split[1]);
                    msgDataVO.setFromAccount(new AccountVO());
                    msgDataVO.setActionType("system");
                    JSONObject msgJson = new JSONObject();
                    msgJson.put("messageType","1");
                    msgJson.put("businessCode",busiCode);
                    msgJson.put("action","recall");
                    msgJson.put("admissionId",treatmentId);
                    JSONObject json = new JSONObject();
                    json.put("text","对方撤回了一条消息");
                    json.put("clientMsgId",clientMsgId);
                    msgJson.put("data", json);
                    String msg = JSON.toJSONString(msgJson);
                    msgDataVO.setMessage(msg);
                    msgDataVO.setToAccount(vo);
                    list.clear();
                    list.add(msgDataVO);
                    log.info("对方消息撤回==》会话id:{},参数:{}",imSessionJskfEntity.getId(),JSON.toJSONString(list));
                    this.pushSystemSingleMsg(busiCode, imSessionJskfEntity.getId(), list, true);
                }

            }
        }


        // Success means every member's account was found, not that every send worked; send
        // failures appear only in the log.
        return BaseResponse.success();
    }
}
