/*
 * Consumes JSON messages from the send.message.delayed.order queue, forwards each chat message
 * they carry to the remote IM REST API and records the ones that succeed. process reads
 * messageType and routes to one of four handlers (single system, single user, group system, group
 * user), each of which parses msgData into a list, skips entries without a positive syncFlag,
 * resolves application and account entities, builds the request body and posts it to a URL signed
 * by createPostTencentUrl. Signed URLs are cached in a map local to one call, so each is built at
 * most once per batch key. A row is written only when the response is non-empty and not FAIL, with
 * its msgId taken from a counter in redisUtil seeded from the target table's current maximum;
 * zkFlag moves single-chat rows to the jskf tables.
 */
package com.lordeza.im.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.bo.TencentSendMsgRspBO;
import com.lordeza.im.pojo.bo.TencentSingleMsgExtBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgRelationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImMessageJskfEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.entity.ImSingleMsgRelationEntity;
import com.lordeza.im.pojo.entity.ImSingleMsgRelationJskfEntity;
import com.lordeza.im.pojo.vo.AccountVO;
import com.lordeza.im.pojo.vo.PushGroupMsgDataVO;
import com.lordeza.im.pojo.vo.PushSingleMsgDataVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImGroupMsgRelationRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImMessageJskfRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSingleMsgRelationJskfRepository;
import com.lordeza.im.repository.ImSingleMsgRelationRepository;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RandomUtil;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.ArrayList;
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
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;

/**
 * 消息发送消息监听事件，从队列获取数据
 */
@Component
public class DelayedSendMessageProcessReceiver {

    /**
     * Every outcome here, including skipped messages and the exception caught in process, is
     * reported only through this logger.
     */
    private static final Logger log = LoggerFactory.getLogger(DelayedSendMessageProcessReceiver.class);

    /**
     * Looks up applications by appCode; the handlers skip a message or receiver whose code finds
     * nothing.
     */
    @Autowired
    private ImApplicationRepository appRepository;
    /**
     * saveOrQueryAccount on this service turns an application id, code, user id and nickname into
     * the account entity whose sdkAccount goes into request bodies and whose id goes into stored
     * rows.
     */
    @Autowired
    private IMAccountService accountService;
    /**
     * Used only by the single system handler, to upload the receiver's SDK account before the
     * send.
     */
    @Autowired
    private IMPushAccountService pushAccountService;
    @Autowired
    private ImMemberRepository memberRepository;
    /**
     * Read only by getApplication, to go from a session member's account id to its application.
     */
    @Autowired
    private ImAccountRepository accountRepository;
    @Autowired
    private ImMessageRepository messageRepository;
    @Autowired
    private ImSingleMsgRelationRepository singleMsgRelationRepository;
    /**
     * Produces the signature that createPostTencentUrl puts in the usersig query parameter.
     */
    @Autowired
    private IMSigService sigService;
    @Autowired
    private ImGroupMsgRepository groupMsgRepository;
    @Autowired
    private ImGroupMsgRelationRepository groupMsgRelationRepository;
    @Autowired
    private ImMessageJskfRepository imMessageJskfRepository;
    /**
     * Holds the receiver relation rows for single system messages stored in the jskf tables.
     */
    @Autowired
    private ImSingleMsgRelationJskfRepository imSingleMsgRelationJskfRepository;
    /**
     * Called only for single user messages stored outside the jskf tables whose busiCode matches
     * the JTYS value.
     */
    @Autowired
    private IMBusiPushService imBusiPushService;
    /**
     * Its incrFrom supplies each stored msgId, with one counter key per message table.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * Base address of the IM REST API; process appends one of the three endpoint paths below to it
     * for every queue message.
     */
    @Value("${tencent.imUrl}")
    protected String txImUrl;

    /**
     * 发送消息分类-单聊消息
     */
    private static final String SEND_MSG = "/v4/openim/sendmsg";

    /**
     * 发送消息分类-群聊-普通消息
     */
    private static final String SEND_GROUP_MSG = "/v4/group_open_http_svc/send_group_msg";

    /**
     * 发送消息分类-群聊-系统类消息
     */
    private static final String SEND_GROUP_SYSTEM_NOTIFICATION = "/v4/group_open_http_svc/send_group_system_notification";

    /**
     * 请求url在map中的键
     */
    private static final String SEND_MSG_URL = "sendmsgurl";

    /**
     * 消息类型名称定义
     */
    private static final String MSG_TYPE = "MsgType";

    /**
     * 消息内容类型名称定义
     */
    private static final String MSG_CONTENT = "MsgContent";

    /**
     * 消息体结点名称定义
     */
    private static final String MSG_BODY = "MsgBody";


    /**
     * Each queue payload is a JSON object with messageType, msgData (a JSON array string) and
     * handler-specific fields: sessionId and zkFlag for single chat, busiCode for single user,
     * session for group chat.
     */
    @RabbitListener(queues = "send.message.delayed.order")
    @RabbitHandler
    public void process(String receiveMsg) {

        // The three endpoint URLs are unsigned here; the handlers add the signature query through
        // createPostTencentUrl.
        String TENCENT_SEND_MSG_SINGLE_URL = this.txImUrl.concat(SEND_MSG);//发送普通单聊消息url
        String TENCENT_SEND_MSG_GROUP_COMMON_URL = this.txImUrl.concat(SEND_GROUP_MSG);//发送普通群组消息url
        String TENCENT_SEND_MSG_GROUP_SYSTEM_URL = this.txImUrl.concat(SEND_GROUP_SYSTEM_NOTIFICATION);//系统类消息统一url

        log.info("消息发送消息端接收消息：{}", receiveMsg);
        // Any exception from parsing or from a handler, including one thrown partway through a
        // batch, is caught below and logged, and not rethrown; messages already sent and stored in
        // that batch stay as they are.
        try {
            // 解析封装数据
            JSONObject receiveJsonObject = JSONObject.parseObject(receiveMsg);
            // 消息类型
            String messageType = receiveJsonObject.getString("messageType");
            // 消息内容 sdk格式
            String msgDatum = receiveJsonObject.getString("msgData");
            log.info("msgDatum: {}", msgDatum);

            //消息类型分为4种类型： 单聊-系统消息、单聊用户消息、群组系统消息、群组用户消息

            //单聊-系统消息
            if ("1system".equalsIgnoreCase(messageType)) {

                singleSystemOperation(receiveJsonObject, msgDatum, TENCENT_SEND_MSG_SINGLE_URL);
            } else if ("1user".equalsIgnoreCase(messageType)) {
                //单聊-用户消息

                singleUserOperation(receiveJsonObject, msgDatum, TENCENT_SEND_MSG_SINGLE_URL);
            } else if ("2system".equalsIgnoreCase(messageType)) {
                //群组-系统消息

                groupSystemOperation(receiveJsonObject, msgDatum, TENCENT_SEND_MSG_GROUP_SYSTEM_URL);
            } else if ("2user".equalsIgnoreCase(messageType)) {
                //群组-用户消息

                groupUserOperation(receiveJsonObject, msgDatum, TENCENT_SEND_MSG_GROUP_COMMON_URL);
            }
        } catch (Exception e) {
            // The exception is logged at info level and the method returns normally.
            log.info("消息发送消息端接收消息异常：{}", e);
        }
    }

    /**
     * 单聊系统类消息
     *
     * @param receiveJsonObject       封装数据对象
     * @param msgDatum                消息内容 sdk格式
     * @param tencentSendMsgSingleUrl 单聊系统类消息消息url
     */
    private void singleSystemOperation(JSONObject receiveJsonObject, String msgDatum, String tencentSendMsgSingleUrl) {

        // Keyed by receiver application id, so a batch that addresses two applications signs two
        // URLs.
        Map<String, String> postMap = new HashMap<>(16);
        List<PushSingleMsgDataVO> msgData = JSON.parseArray(msgDatum, PushSingleMsgDataVO.class);
        String sessionId = receiveJsonObject.getString("sessionId");
        // Read as a Boolean and unboxed later; if the field is absent, the unboxing throws and
        // ends the batch through the catch in process.
        Boolean zkFlag = receiveJsonObject.getBoolean("zkFlag");
        log.info("sessionId：{}", sessionId);
        // Each element is handled on its own: a return inside the lambda skips only that element,
        // while an exception stops every later element.
        msgData.stream().forEach(msg -> {

            Long syncFlag = msg.getSyncFlag();

            //判断发送标识过滤
            if (syncFlag == null || !(syncFlag > 0)) {
                return;
            }

            // Only the receiver is read; the stored sender is always the receiver application's
            // sysAdmin account (see below).
            AccountVO toAccount = msg.getToAccount();//接收方
            JSONObject jsonObject = new JSONObject();
            String toAppCode = toAccount.getAppCode();
            String toUserId = toAccount.getUserId();

            //获取应用
            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
            if (toApp == null) {
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!", toAppCode);
                return;
            }
            // Kept for the sender account created after a successful send.
            String sysAdmin = toApp.getSysAdmin();
            //组装接收方
            IMSaveAccountBO toAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), toUserId, null);
            // The receiver account is resolved before the send, so it is created or looked up even
            // if the send later fails.
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBO);
            String sdkAccount = tAccount.getSdkAccount();

            // A one-element list built with an anonymous subclass, because pushAccount takes a
            // list of SDK accounts.
            List<String> accounts = new ArrayList<String>() {

                private static final long serialVersionUID = 1L;

                {
                    add(sdkAccount);
                }
            };
            log.info("发送系统消息时上传账号:{}", sdkAccount);
            //上传用户账号至腾讯
            pushAccountService.pushAccount(toApp.getAppSdkId(), accounts);

            jsonObject.put("To_Account", sdkAccount);

            // The signed URL is built once per receiver application in a batch, and each message
            // is posted with the one of its own toAppCode.
            if (!postMap.containsKey(toApp.getId())) {
                postMap.put(toApp.getId(), createPostTencentUrl(tencentSendMsgSingleUrl, toApp));
            }

            //随机数
            Integer random = RandomUtil.getMin2MaxBetweenRandom(1, Integer.MAX_VALUE);

            // SyncOtherMachine, MsgRandom and MsgTimeStamp are set on every single-chat body built
            // here; MsgTimeStamp is the current time in seconds.
            jsonObject.put("SyncOtherMachine", 2);
            jsonObject.put("MsgRandom", random);
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));

            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            //消息
            msgBody.put(MSG_TYPE, "TIMCustomElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Data", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);

            log.info("最终发送数据:{}", JSON.toJSONString(jsonObject, true));
            // Posts to the URL signed for this element's receiver application, which the map
            // lookup above ensured exists.
            String post2TxResult = RestTemplateUtils.post(postMap.get(toApp.getId()), jsonObject, MediaType.APPLICATION_JSON_UTF8);
            log.info("请求返回结果:{}", post2TxResult);
            // An empty response skips the element without storing anything.
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送单聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送单聊系统消息腾讯返回: {}", post2TxResult);

            // Only an ActionStatus equal to FAIL, in any case, counts as failure; any other
            // status, including a missing one, goes on to storage.
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return;
            }

            ImMessageEntity singleMsg = new ImMessageEntity();

            // zkFlag selects the jskf tables for both the new msgId and the stored row. The new
            // msgId is the next number of that table's counter, which starts above its current
            // maximum, e.g. 41 when the maximum is 40.
            if (zkFlag) {
                // The maximum msgId is read from the table the row will go to, so the two tables
                // keep separate sequences.
                Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));
            } else {
                Long currentMaxMsgId = messageRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
            }

            // Unlike user messages, which store the response MsgSeq, system messages store the
            // request's MsgRandom as apiMsgId.
            singleMsg.setApiMsgId(String.valueOf(random));
            singleMsg.setMessage(msg.getMessage());
            singleMsg.setMsgType("system");
            singleMsg.setOptPlatform("Linux");
            singleMsg.setReceiverId(tAccount.getId());

            // The sender account is the application's sysAdmin with the nickname 管理员, resolved
            // only after a successful send.
            IMSaveAccountBO fromAccBO = new IMSaveAccountBO(toApp.getId(), toApp.getAppCode(), sysAdmin, "管理员");
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fromAccBO);
            singleMsg.setSenderId(fAccount.getId());
            singleMsg.setSessionId(sessionId);
            // TimeStamp keeps the response MsgTime in seconds; MsgTime below is the same instant
            // formatted as text.
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());

            // Seconds become milliseconds before formatting: a MsgTime of 1000 becomes 1000000 ms,
            // which is then formatted as yyyy-MM-dd HH:mm:ss.
            singleMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", rspBO.getMsgTime().intValue() * 1000L));

            if (zkFlag) {
                ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
                // Properties are copied by matching name from the built ImMessageEntity, so fields
                // added to one entity and not the other are not carried over.
                BeanUtils.copyProperties(singleMsg, singleJskfMsg);
                imMessageJskfRepository.saveAndFlush(singleJskfMsg);

                ImSingleMsgRelationJskfEntity msgRelationJskf = new ImSingleMsgRelationJskfEntity();
                // The relation takes the id of the saved jskf row, so it must be built after
                // saveAndFlush and not from singleMsg.
                msgRelationJskf.setSingleMsgId(singleJskfMsg.getId());
                msgRelationJskf.setReceiverId(tAccount.getId());
                imSingleMsgRelationJskfRepository.saveAndFlush(msgRelationJskf);
            } else {
                messageRepository.saveAndFlush(singleMsg);

                ImSingleMsgRelationEntity msgRelation = new ImSingleMsgRelationEntity();
                // The relation references the saved message row's id, so saveAndFlush has to come
                // first.
                msgRelation.setSingleMsgId(singleMsg.getId());
                msgRelation.setReceiverId(tAccount.getId());
                singleMsgRelationRepository.saveAndFlush(msgRelation);
            }

        });
    }

    /**
     * 单聊用户消息
     *
     * @param receiveJsonObject       封装数据对象
     * @param msgDatum                消息内容 sdk格式
     * @param tencentSendMsgSingleUrl 单聊消息url
     */
    private void singleUserOperation(JSONObject receiveJsonObject, String msgDatum, String tencentSendMsgSingleUrl) {

        // Keyed by receiver application id, as in the system handler.
        Map<String, String> postMap = new HashMap<>(16);
        List<PushSingleMsgDataVO> msgData = JSON.parseArray(msgDatum, PushSingleMsgDataVO.class);
        String sessionId = receiveJsonObject.getString("sessionId");
        Boolean zkFlag = receiveJsonObject.getBoolean("zkFlag");
        // Compared only after a non-jskf save, to decide whether an unread push is sent.
        String busiCode = receiveJsonObject.getString("busiCode");
        log.info("sessionId：{}", sessionId);
        msgData.stream().forEach(msg -> {

            Long syncFlag = msg.getSyncFlag();

            //判断发送标识过滤
            if (syncFlag == null || !(syncFlag > 0)) {
                return;
            }

            AccountVO fromAccount = msg.getFromAccount();//发送方
            AccountVO toAccount = msg.getToAccount();//接收方
            JSONObject jsonObject = new JSONObject();
            String fromAppCode = fromAccount.getAppCode();
            String toAppCode = toAccount.getAppCode();
            String fromUserId = fromAccount.getUserId();
            String toUserId = toAccount.getUserId();
            //获取应用
            ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
            if (fromApp == null) {
                log.error("推送消息发送方的应用编码fromAppCode = {},查询时为空!", fromAppCode);
                return;
            }
            String fromAppId = fromApp.getId();
            //组装发送方
            IMSaveAccountBO fAccBo = new IMSaveAccountBO(fromAppId, fromAppCode, fromUserId, null);
            // The sender account is resolved with a null nickname and its sdkAccount becomes
            // From_Account.
            ImAccountEntity fAccount = accountService.saveOrQueryAccount(fAccBo);
            jsonObject.put("From_Account", fAccount.getSdkAccount());

            ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
            if (toApp == null) {
                log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!", toAppCode);
                return;
            }

            //组装接收方
            IMSaveAccountBO toAccBo = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, null);
            ImAccountEntity tAccount = accountService.saveOrQueryAccount(toAccBo);
            jsonObject.put("To_Account", tAccount.getSdkAccount());

            // The signed URL is built once per receiver application and reused for the rest of
            // the batch.
            if (!postMap.containsKey(toApp.getId())) {
                postMap.put(toApp.getId(), createPostTencentUrl(tencentSendMsgSingleUrl, toApp));
            }

            jsonObject.put("SyncOtherMachine", 2);
            // The random value here is between 1 and 99999 and is not stored; apiMsgId comes from
            // the response's MsgSeq.
            jsonObject.put("MsgRandom", RandomUtil.getMin2MaxBetweenRandom(1, 99999));
            jsonObject.put("MsgTimeStamp", DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));

            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            //消息
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            // A non-null msgType replaces the whole element: MsgType becomes that value and Data
            // becomes the message serialized as a JSON string literal, so {"a":1} is sent as the
            // quoted, escaped text "{\"a\":1}".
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

            // Failure detection matches the system handler: an empty response or ActionStatus FAIL
            // skips storage.
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送单聊消息失败!");
                return;
            }

            ImMessageEntity singleMsg = new ImMessageEntity();

            if (zkFlag) {
                Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));
            } else {
                Long currentMaxMsgId = messageRepository.findByMsgIdMax();
                singleMsg.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
            }

            singleMsg.setApiMsgId(rspBO.getMsgSeq());
            singleMsg.setMessage(msg.getMessage());
            if (Objects.nonNull(msg.getMsgType())) {
                // When msgType is set, the message is read as JSON after removing newlines, and
                // only its attacheUrl is stored in place of the message text.
                TencentSingleMsgExtBO extBo = JsonUtils.convertObject(msg.getMessage().replaceAll("\n", ""), TencentSingleMsgExtBO.class);
                singleMsg.setMessage(extBo.getAttacheUrl());
            }

            // The stored type is TIMTextElem and the platform Linux by default; any non-null
            // msgType stores TIMImageElem with platform Web, whatever msgType was actually sent.
            singleMsg.setMsgType("TIMTextElem");
            singleMsg.setOptPlatform("Linux");
            if (Objects.nonNull(msg.getMsgType())) {
                singleMsg.setMsgType("TIMImageElem");
                singleMsg.setOptPlatform("Web");
            }
            singleMsg.setReceiverId(tAccount.getId());
            singleMsg.setSenderId(fAccount.getId());
            singleMsg.setSessionId(sessionId);
            singleMsg.setTimeStamp(rspBO.getMsgTime().longValue());

            // Seconds to milliseconds as in the system handler.
            singleMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", rspBO.getMsgTime().intValue() * 1000L));

            // Rows in the jskf table get no unread push; the other table pushes only when busiCode
            // equals the JTYS value, and only after the row is saved.
            if (zkFlag) {
                ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
                // Copies same-named properties into the jskf entity; no relation row is written
                // for single user messages in either branch.
                BeanUtils.copyProperties(singleMsg, singleJskfMsg);
                imMessageJskfRepository.saveAndFlush(singleJskfMsg);
            } else {
                messageRepository.saveAndFlush(singleMsg);
                if (BusiCodeEnum.JTYS.getBusiCodeEnumValue().equals(busiCode)) {
                    imBusiPushService.pushUnreadMsg(busiCode, BusiPushTypeEnum.MSG_JTYS_UN_READ, singleMsg);
                }
            }
        });
    }

    /**
     * 群组系统类消息
     *
     * @param receiveJsonObject            封装数据对象
     * @param msgDatum                     消息内容 sdk格式
     * @param tencentSendMsgGroupSystemUrl 群组系统类消息消息url
     */
    private void groupSystemOperation(JSONObject receiveJsonObject, String msgDatum, String tencentSendMsgGroupSystemUrl) {

        // Holds one signed URL under SEND_MSG_URL, built on the first element that reaches it and
        // reused for the whole batch.
        Map<String, String> postMap = new HashMap<>(16);
        // Shared across elements and cleared at the start of each, so it only ever holds the
        // receivers of the element in progress.
        List<String> groupMsgRelationList = new ArrayList<>();
        List<PushGroupMsgDataVO> msgData = JSON.parseArray(msgDatum, PushGroupMsgDataVO.class);
        // One session serves every element: its groupId is sent and stored, and its members decide
        // the sending application.
        ImSessionEntity session = receiveJsonObject.getObject("session", ImSessionEntity.class);
        log.info("session：{}", session);

        msgData.stream().forEach(msg -> {

            // The clear runs before the syncFlag check, so a skipped element also leaves the list
            // empty.
            groupMsgRelationList.clear();

            Long syncFlag = msg.getSyncFlag();

            //判断发送标识过滤
            if (syncFlag == null || !(syncFlag > 0)) {
                return;
            }

            JSONObject jsonObject = new JSONObject();

            // With no receivers, ToMembers_Account is left out of the body and no relation rows
            // are written.
            List<AccountVO> accountList = msg.getToAccount();
            if (accountList == null || accountList.isEmpty()) {
                log.info("没有指定接收者！");
            } else {
                List<String> sdkAccount = new ArrayList<>();
                // A receiver whose appCode finds no application is skipped alone; the element
                // still goes out to the remaining receivers.
                accountList.stream().forEach(account -> {
                    String toAppCode = account.getAppCode();
                    String toUserId = account.getUserId();

                    ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
                    if (toApp == null) {
                        log.error("推送消息接收方的应用编码toAppCode = {},查询时为空!", toAppCode);
                        return;
                    }

                    IMSaveAccountBO toAccountBO = new IMSaveAccountBO(toApp.getId(), toAppCode, toUserId, "");
                    ImAccountEntity toAccount = accountService.saveOrQueryAccount(toAccountBO);
                    // sdkAccount and groupMsgRelationList get one entry per resolved receiver, in
                    // the same order, one for the request and one for the relation rows.
                    sdkAccount.add(toAccount.getSdkAccount());
                    groupMsgRelationList.add(toAccount.getId());
                });
                jsonObject.put("ToMembers_Account", sdkAccount);
            }

            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();

            // The sending application comes from the session's members through getApplication, and
            // its sysAdmin account becomes the stored sender.
            ImApplicationEntity tempApplication = getApplication(session);
            IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(),
                    tempApplication.getSysAdmin(), "管理员");
            ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
            groupMsg.setSenderId(tempAccount.getId());

            // The URL is signed with the session's application; since the session is the same for
            // every element, one URL serves the batch.
            if (postMap.isEmpty()) {
                postMap.put(SEND_MSG_URL, createPostTencentUrl(tencentSendMsgGroupSystemUrl, tempApplication));
            }

            jsonObject.put("GroupId", session.getGroupId());
            // The message text is sent as Content with no message body list.
            String content = msg.getMessage();
            jsonObject.put("Content", content);

            // 只记录不带签名的地址
            log.info("请求url {}", tencentSendMsgGroupSystemUrl);
            log.info("请求参数 {}", jsonObject.toJSONString());
            String post2TxResult = RestTemplateUtils.post(postMap.get(SEND_MSG_URL), jsonObject,
                    MediaType.APPLICATION_JSON_UTF8);
            log.info("请求结果 {}", post2TxResult);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return;
            }

            log.info("发送群聊消息腾讯返回 ： {}", post2TxResult);

            // Only an empty response or ActionStatus FAIL stops storage, as in the single-chat
            // handlers.
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return;
            }

            try {
                // If emoji conversion throws, the error is logged, the content stays unset and the
                // row is still saved.
                groupMsg.setMsgContent(EmojiConvertUtil.emojiConvert(msg.getMessage()));
            } catch (Exception e) {
                log.error("转换Emoji表情异常:{}", msg.getMessage());
            }

            // Group messages share one counter key for both group handlers, seeded from the group
            // message table's maximum.
            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            groupMsg.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            // Unlike the group user handler, MsgTime and TimeStamp here come from the local clock,
            // not the response.
            groupMsg.setMsgTime(DateUtils.getCurrentDateToString());
            // The stored type is the element's actionType, not a fixed element type.
            groupMsg.setMsgType(msg.getActionType());
            groupMsg.setOptPlatform("linux");
            groupMsg.setTimeStamp(DateUtils.getSecondTimestamp(new Date()));
            groupMsg.setSessionId(session.getId());

            groupMsgRepository.saveAndFlush(groupMsg);
            // Relation rows use the id of the saved group message, so they are built after
            // saveAndFlush; one row is built per resolved receiver.
            if (accountList != null && !accountList.isEmpty()) {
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
     * 群组用户消息
     *
     * @param receiveJsonObject            封装数据对象
     * @param msgDatum                     消息内容 sdk格式
     * @param tencentSendMsgGroupCommonUrl 群组普通类消息消息url
     */
    private void groupUserOperation(JSONObject receiveJsonObject, String msgDatum, String tencentSendMsgGroupCommonUrl) {

        // Holds one signed URL under SEND_MSG_URL for the whole batch, signed with the application
        // of whichever element reaches it first.
        Map<String, String> postMap = new HashMap<>(16);
        List<PushGroupMsgDataVO> msgData = JSON.parseArray(msgDatum, PushGroupMsgDataVO.class);
        // Gives the groupId sent and stored for every element, and the fallback sending
        // application when an element has no sender.
        ImSessionEntity session = receiveJsonObject.getObject("session", ImSessionEntity.class);
        log.info("session：{}", session);

        msgData.stream().forEach(msg -> {

            Long syncFlag = msg.getSyncFlag();

            //判断发送标识过滤
            if (syncFlag == null || !(syncFlag > 0)) {
                return;
            }

            ImGroupMsgEntity groupMsg = new ImGroupMsgEntity();
            JSONObject jsonObject = new JSONObject();
            AccountVO account = msg.getFromAccount();

            // Without a sender, the session's application admin is stored as sender and the body
            // carries no From_Account.
            if (account == null) {
                log.info("没有指定发送者！");
                ImApplicationEntity tempApplication = getApplication(session);
                IMSaveAccountBO accountBO = new IMSaveAccountBO(tempApplication.getId(), tempApplication.getAppCode(),
                        tempApplication.getSysAdmin(), "管理员");
                ImAccountEntity tempAccount = accountService.saveOrQueryAccount(accountBO);
                groupMsg.setSenderId(tempAccount.getId());

                if (postMap.isEmpty()) {
                    postMap.put(SEND_MSG_URL, createPostTencentUrl(tencentSendMsgGroupCommonUrl, tempApplication));
                }
            } else {
                String fromAppCode = account.getAppCode();
                String fromUserId = account.getUserId();

                // An unknown sender appCode skips the element before any URL is signed or account
                // created.
                ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
                if (fromApp == null) {
                    log.error("推送消息发送方的应用编码fromAppCode = {},查询时为空!", fromAppCode);
                    return;
                }

                // Signing happens before the sender account is resolved, so the URL may be signed
                // even if the send is later skipped.
                if (postMap.isEmpty()) {
                    postMap.put(SEND_MSG_URL, createPostTencentUrl(tencentSendMsgGroupCommonUrl, fromApp));
                }

                IMSaveAccountBO accountBO = new IMSaveAccountBO(fromApp.getId(), fromAppCode, fromUserId, "");
                ImAccountEntity fromAccount = accountService.saveOrQueryAccount(accountBO);
                jsonObject.put("From_Account", fromAccount.getSdkAccount());
                // The stored sender is the real sender's account id, and its SDK account is sent
                // as From_Account.
                groupMsg.setSenderId(fromAccount.getId());
            }

            jsonObject.put("GroupId", session.getGroupId());
            // Random is between 1 and 99999 and is not stored; apiMsgId comes from MsgSeq.
            jsonObject.put("Random", RandomUtil.getMin2MaxBetweenRandom(1, 99999));

            List<JSONObject> bodyList = new ArrayList<>();
            JSONObject msgBody = new JSONObject();
            //消息
            msgBody.put(MSG_TYPE, "TIMTextElem");
            JSONObject msgContent = new JSONObject();
            msgContent.put("Text", msg.getMessage());
            msgBody.put(MSG_CONTENT, msgContent);
            // With a non-null msgType, MsgContent is the message parsed as a JSON object and no
            // longer the Text wrapper, so the message must be a JSON object string.
            if (Objects.nonNull(msg.getMsgType())) {
                msgBody.clear();
                msgBody.put(MSG_TYPE, msg.getMsgType());
                msgBody.put(MSG_CONTENT, JSONObject.parseObject(msg.getMessage()));
            }
            bodyList.add(msgBody);
            jsonObject.put(MSG_BODY, bodyList);

            //禁止回调: sendMsg之前的回调和sendMsg之后的回调
            List<String> forBidList = new ArrayList<>();
            forBidList.add("ForbidBeforeSendMsgCallback");
            forBidList.add("ForbidAfterSendMsgCallback");
            // Both callback suppression flags are sent on every group user message.
            jsonObject.put("ForbidCallbackControl", forBidList);
            // OnlineOnlyFlag is set to 1 on every message built here.
            jsonObject.put("OnlineOnlyFlag", 1);

            log.info("{}---组装发送的数据：---{}", msg.getActionType(), JSON.toJSONString(jsonObject, true));


            String post2TxResult = RestTemplateUtils.post(postMap.get(SEND_MSG_URL), jsonObject,
                    MediaType.APPLICATION_JSON_UTF8);
            if (StringUtils.isEmpty(post2TxResult)) {
                log.error("发送群聊消息腾讯返回空:{}", post2TxResult);
                return;
            }
            log.info("发送群聊消息腾讯返回 ： {}", post2TxResult);

            // An empty response or ActionStatus FAIL skips storage, as in the other handlers.
            TencentSendMsgRspBO rspBO = JSON.parseObject(post2TxResult, TencentSendMsgRspBO.class);
            if ("FAIL".equalsIgnoreCase(rspBO.getActionStatus())) {
                log.info("发送群聊消息失败!");
                return;
            }

            Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
            groupMsg.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));
            groupMsg.setGroupId(session.getGroupId());
            groupMsg.setApiMsgId(rspBO.getMsgSeq());
            groupMsg.setDuration(0);
            // The raw message is stored as content and the type is always TIMTextElem, even when a
            // different msgType was sent.
            groupMsg.setMsgContent(msg.getMessage());
            // MsgTime and TimeStamp come from the response's MsgTime in seconds, for example 1000
            // seconds formatted from 1000000 ms.
            groupMsg.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", rspBO.getMsgTime().intValue() * 1000L));
            groupMsg.setMsgType("TIMTextElem");
            groupMsg.setOptPlatform("linux");
            groupMsg.setTimeStamp(rspBO.getMsgTime().longValue());
            groupMsg.setSessionId(session.getId());

            // Group user messages get no receiver relation rows.
            groupMsgRepository.saveAndFlush(groupMsg);
        });
    }

    /**
     * 创建腾讯im请求url
     *
     * @param prefixUrl 固定地址
     * @param app       应用实体
     * @return 根据腾讯im规则生成的请求url
     */
    private String createPostTencentUrl(String prefixUrl, ImApplicationEntity app) {

        // The signing identity is the application's sysAdmin; its account is resolved with an
        // empty appCode and the nickname 管理员.
        String appId = app.getId();
        String userId = app.getSysAdmin();
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, "", userId, "管理员");
        ImAccountEntity accountEntity = accountService.saveOrQueryAccount(accountBO);
        String accountId = accountEntity.getId();
        // The signature comes from sigService using the application's SDK id and key together with
        // the admin user id and account id.
        IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), userId, accountId);
        ImSigEntity sig = sigService.saveSig(sigBo);

        // The query holds usersig, identifier (the sysAdmin id), sdkappid, the constant random
        // value and contenttype=json, so every URL for one application differs only in the
        // signature.
        StringBuilder urlBuilder = new StringBuilder(prefixUrl);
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
        // The random parameter is always this constant; per-message randomness is carried in the
        // request bodies.
        urlBuilder.append(99999999);
        urlBuilder.append("&");
        urlBuilder.append("contenttype=");
        urlBuilder.append("json");

        return urlBuilder.toString();
    }

    /**
     * 获取应用
     *
     * @param session 会话
     * @return 返回应用实体
     */
    private ImApplicationEntity getApplication(ImSessionEntity session) {

        // Picks which member's account stands for the session, then follows account to
        // application.
        String sessionId = session.getId();

        // Every member of the session is loaded; the choice below only reads the first matching
        // one.
        List<ImMemberEntity> memberList = memberRepository.findBySessionId(sessionId);

        Map<String, String> map = new HashMap<>(16);
        //系统消息获取方式：会话无患者则获取首个成员，有则获取首个患者
        String key = "key";
        // A patient member is one whose patientId is neither blank nor "0"; for example, members
        // with patientIds "0", "" and "p1" yield only the third.
        List<ImMemberEntity> patients = memberList.stream()
                .filter(member -> StringUtils.isNotBlank(member.getPatientId()) && !"0".equals(member.getPatientId()))
                .collect(Collectors.toList());
        //判断是否有患者
        if (patients != null && !patients.isEmpty()) {
            // The first patient's account wins; with no patient, the first member's account is
            // used, which needs the member list to be non-empty.
            map.put(key, patients.get(0).getAccountId());
        } else {
            map.put(key, memberList.get(0).getAccountId());
        }

        // The single-entry map only carries the chosen account id to this lookup.
        Optional<ImAccountEntity> account = accountRepository.findById(map.get(key));
        if (account.isPresent()) {
            Optional<ImApplicationEntity> application = appRepository.findById(account.get().getAppId());
            if (application.isPresent()) {
                return application.get();
            }
        }
        // Null is returned when the account or its application is missing; both group handlers
        // then read fields from the result directly, and the resulting exception reaches the catch
        // in process.
        return null;
    }
}
