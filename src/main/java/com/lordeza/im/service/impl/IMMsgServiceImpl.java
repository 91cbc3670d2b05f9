/*
 * Stores and serves chat messages reported by the IM service's callbacks, and answers client
 * queries about them. The single- and group-message callbacks read the custom element's Data JSON
 * and keep only user actions 2000 and 2050. They look the session up in the jskf session table
 * first and then in the regular one, and save a row whose msgId comes from a Redis counter given
 * that table's current maximum. When neither table has the session, msgProToTest forwards the raw
 * callback on the async pool. The query methods pass a quoted, comma-joined list of session ids to
 * the DAOs, and convertSigleMsg maps stored rows back to TEXT, SOUND or PICTURE. The other methods
 * update account online state, mark messages as recalled, and delete jskf rows from one day a week
 * back.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.enums.IMMsgStatus;
import com.lordeza.im.enums.IMOptPlatformEnum;
import com.lordeza.im.enums.ImMsgEnum;
import com.lordeza.im.pojo.bo.IMQueryMsgParamsBO;
import com.lordeza.im.pojo.bo.IMSingleMsgResultBO;
import com.lordeza.im.pojo.bo.QueryImNoReadMsgParamsBO;
import com.lordeza.im.pojo.bo.TencentCustomElemMsgVo;
import com.lordeza.im.pojo.bo.TencentSingleMsgExtBO;
import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImMessageJskfEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.vo.IMQueryMsgReqVO;
import com.lordeza.im.pojo.vo.IMQueryNoReadMsgReqVO;
import com.lordeza.im.pojo.vo.IMRecallMsgReqVO;
import com.lordeza.im.pojo.vo.IMSingleMsgResultVO;
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.IMUpdateOnlineStatusReqVO;
import com.lordeza.im.pojo.vo.TencentChangeStateVO;
import com.lordeza.im.pojo.vo.TencentMsgBodyVO;
import com.lordeza.im.pojo.vo.tencentVo.AndroidInfo;
import com.lordeza.im.pojo.vo.tencentVo.ApnsInfo;
import com.lordeza.im.pojo.vo.tencentVo.IMC2cMsgBeforeSendCallbackRespVO;
import com.lordeza.im.pojo.vo.tencentVo.OfflinePushInfo;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMemberJskfRepository;
import com.lordeza.im.repository.ImMessageJskfRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionJskfRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.ImSingleMsgRelationJskfRepository;
import com.lordeza.im.repository.dao.IMJskfMsgDao;
import com.lordeza.im.repository.dao.IMMsgDao;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMMsgService;
import com.lordeza.im.service.IMPushMsgService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose only state is injected collaborators, so its methods share just the
 * repositories, the Redis counters and the async pool.
 */
@Service
public class IMMsgServiceImpl implements IMMsgService {

    private static final Logger log = LoggerFactory.getLogger(IMMsgServiceImpl.class);

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private ImApplicationRepository appRepository;

    @Autowired
    private ImMessageRepository singleMsgRepository;

    @Autowired
    private ImSessionRepository sessionRepository;

    @Autowired
    private ImGroupMsgRepository groupMsgRepository;

    @Autowired
    private IMMsgDao imMsgDao;

    @Autowired
    private IMSessionService sessionService;

    @Autowired
    private IMBusiPushService imBusiPushService;

    @Autowired
    private IMPushMsgService imPushMsgService;

    @Autowired
    private ImBusiPushConfigRepository pushConfigRepository;

    /**
     * Named executor for fire-and-forget work: forwarding callbacks that match no session, and the
     * weekly cleanup. Its tasks run after the calling method has returned, so their exceptions
     * never reach the caller.
     */
    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool;

    @Autowired
    private ImSessionJskfRepository imSessionJskfRepository;

    @Autowired
    private ImMessageJskfRepository imMessageJskfRepository;

    @Autowired
    private ImMemberJskfRepository imMemberJskfRepository;

    @Autowired
    private ImSingleMsgRelationJskfRepository imSingleMsgRelationJskfRepository;

    /**
     * Offers the same querySingleMsg and queryGroupMsg calls as imMsgDao; getImMsg uses it for
     * sessions found in the jskf table.
     */
    @Autowired
    private IMJskfMsgDao imJskfMsgDao;
    /**
     * Provides incrFrom, which yields the msgId for single, jskf and group message rows, each
     * under its own key.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * Before-send hook: it only logs the request and always answers status OK with code 0, so
     * every single-chat message goes through unchanged.
     */
    @Override
    public IMC2cMsgBeforeSendCallbackRespVO tencentC2CMsgSendBefore(IMTencentCallBackReqVO reqVO) {
        log.info("--单聊消息发送之前 回调---IMTencentCallBackReqVO:{}",JSON.toJSONString(reqVO));

        return new IMC2cMsgBeforeSendCallbackRespVO("OK", "", 0);
    }

    /**
     * Builds a before-send reply that carries fixed Android and iOS offline-push settings. It
     * scans the body for custom elements whose nested Data has msgType PICTURE or SOUND, and for
     * each one appends a text placeholder to a copy of the body. The reply itself is given reqVO's
     * msgBody together with those push settings.
     */
    private IMC2cMsgBeforeSendCallbackRespVO updateIMTencentCallBackReqVO(IMTencentCallBackReqVO reqVO) {

        //获取消息体
        List<TencentMsgBodyVO> msgBody = reqVO.getMsgBody();
        //拷贝一份新的消息体 避免修改消息体是报错
        List<TencentMsgBodyVO> msgBodyCopy = new ArrayList(msgBody);
        // 初始化模拟数据
        TencentMsgBodyVO defaultTextBody = new TencentMsgBodyVO();
        JSONObject msgObject = new JSONObject();
        //给一个默认值
        msgObject.put("Text","[图片/文字2]");
        defaultTextBody.setMsgContent(msgObject);
        defaultTextBody.setMsgType("TIMTextElem");
        //消息体中添加模拟数据
        msgBodyCopy.add(defaultTextBody);

        for (TencentMsgBodyVO tencentMsgBodyVO : msgBody) {
            if ("TIMCustomElem".equals(tencentMsgBodyVO.getMsgType())) {
                //获取消息实体
                Object msgContent = tencentMsgBodyVO.getMsgContent();
                // Serializing to JSON text and parsing it back turns whatever object the content
                // was bound to into a JSONObject, so "Data" can be read by key.
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(msgContent));
                if (jsonObject != null){

                    //获取真正消息内容
                    String data = jsonObject.getString("Data");
                    // Data is a JSON document stored as a string inside the element content.
                    // parseObject returns null for null or empty text, and the next check covers
                    // that.
                    JSONObject datajson = JSONObject.parseObject(data);
                    // Only picture and sound payloads get a placeholder; text payloads and other
                    // custom payloads add nothing.
                    if (datajson!=null && ("PICTURE".equals(datajson.getString("msgType")) || "SOUND".equals(datajson.getString("msgType")))) {
                        TencentMsgBodyVO placeholderBody = new TencentMsgBodyVO();
                        JSONObject placeholderContent = new JSONObject();
                        //给一个默认值
                        placeholderContent.put("Text","[图片/文字2]");
                        placeholderBody.setMsgContent(placeholderContent);

                        placeholderBody.setMsgType("TIMTextElem");
                        //图片、语音消息时在消息体中添加占位文本
                        msgBodyCopy.add(placeholderBody);
                    }

                }
            }
        }

        // 修改 离线推送消息
        OfflinePushInfo offlinePushInfo = new OfflinePushInfo();
        //Android 离线推送设置
        AndroidInfo androidInfo = new AndroidInfo();
        androidInfo.setSound("msgTritone.caf");
        androidInfo.setOPPOChannelID("test_OPPO_channel_id");

        //iOS 离线推送设置
        ApnsInfo apnsInfo = new ApnsInfo();
        apnsInfo.setBadgeMode(1);
        apnsInfo.setSound("msgTritone.caf");
        apnsInfo.setTitle("自定义 apns title");
        apnsInfo.setSubTitle("自定义 apns SubTitle");
        apnsInfo.setImage("https://示例图片.jpg");

        offlinePushInfo.setPushFlag(0);
        offlinePushInfo.setTitle("离线Title  offlinePushInfo Title");
        offlinePushInfo.setDesc("离线Desc 推送内容");
        offlinePushInfo.setExt("离线Ext  透传内容");
        offlinePushInfo.setAndroidInfo(androidInfo);
        offlinePushInfo.setApnsInfo(apnsInfo);

        // The status, the empty info and code 0 are the same as in tencentC2CMsgSendBefore; this
        // reply also carries the message body and the offline-push block.
        IMC2cMsgBeforeSendCallbackRespVO callbackRespVO = new IMC2cMsgBeforeSendCallbackRespVO("OK", "",
                0, msgBody, offlinePushInfo);


        log.info("医生[{}]离线 修改消息体，响应:{}", reqVO.getToAccount(), JSON.toJSONString(callbackRespVO));
        return callbackRespVO;
    }

    @Override
    public void saveTencentC2CMsg(IMTencentCallBackReqVO reqVO) {
        log.info("单聊消息回调 保存 进入service方法!!!==>reqVO:{}", JSONObject.toJSONString(reqVO));

        List<TencentMsgBodyVO> msgBodyList = reqVO.getMsgBody();
        // A null body returns here. An empty list passes this check but then finds no custom
        // element below.
        if (msgBodyList == null) {
            log.error("解析单聊消息时msgBodyList是空的，不执行任何操作!");
            return;
        }

        // Indexes the elements by type, and the merge function keeps the first element of each
        // type. For example, [Text A, Custom C, Text B] maps TIMTextElem to A, and B is ignored.
        Map<String, TencentMsgBodyVO> msgTypeMap = msgBodyList.stream().collect(Collectors.toMap(TencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));

        TencentMsgBodyVO cutomElmMsg = msgTypeMap.get("TIMCustomElem");
        if (cutomElmMsg == null) {
            log.error("经解析自定义消息数据为空，不执行任何操作!");
            return;
        }

        // 消息内容
        Object cusMsgContent = cutomElmMsg.getMsgContent();
        TencentMsgBodyVO textElmMsg = msgTypeMap.get("TIMTextElem");

        // Binds the custom element's content to TencentCustomElemMsgVo so that its Data string can
        // be read.
        TencentCustomElemMsgVo customVoData = JSON.parseObject(JSON.toJSONString(cusMsgContent), TencentCustomElemMsgVo.class);

        String diyData = customVoData.getData();
        if (StringUtils.isBlank(diyData)) {
            log.error("单聊消息自定义数据为空，不执行任何操作!");
            return;
        }

        // 去掉'\n'，否则json转换异常
        TencentSingleMsgExtBO extBo = JsonUtils.convertObject(diyData.replaceAll("\n", ""), TencentSingleMsgExtBO.class);

        Long userAction = extBo.getUserAction();
        if (userAction == null || userAction == 0) {
            log.error("userAction是空或0的，不执行任何操作!");
            return;
        }

        int intValue = userAction.intValue();
        // Only actions 2000 and 2050 are stored; any other non-zero action returns silently,
        // without a log line.
        if ((2000 != intValue) && (2050 != intValue)) {
            return;
        }

        String busiCode = extBo.getBusinessCode();
        String treatmentId = extBo.getAppointmentId();

        // The jskf session table is tried first. When it matches, zkFlag sends the id, the insert
        // and the choice of pushes down the jskf branch; otherwise the regular session table is
        // used.
        String sessionId = "";
        Boolean zkFlag = false;
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);

        if (Objects.isNull(imSessionJskfEntity)){
            ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
            if (session == null){
                log.error("单聊消息接收查询session时为空，不执行任何操作");
                // The callback is handed to msgProToTest on the async pool, with push type
                // c2cToTest and business code im_test, and nothing is saved.
                toTestAsyncPool.execute(() -> msgProToTest(reqVO,"c2cToTest","im_test"));
                return;
            }
            sessionId = session.getId();
        } else {
            sessionId = imSessionJskfEntity.getId();
            zkFlag = true;
        }

        String fromAccount = reqVO.getFromAccount();
        String toAccount = reqVO.getToAccount();

        // Both accounts must contain '*'. The segment after the first '*' is the app code, so
        // "u1*appA*X" yields appA; an account with no '*' throws ArrayIndexOutOfBoundsException at
        // the next line.
        String[] splitFacc = fromAccount.split("\\*");
        String[] splitTacc = toAccount.split("\\*");

        String fromAppCode = splitFacc[1];
        String toAppCode = splitTacc[1];

        ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
        String fromAppId = fromApp.getId();
        ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
        String toAppId = toApp.getId();

        ImAccountEntity fromAcc = accountRepository.findByAppIdAndSdkAccount(fromAppId, fromAccount);
        ImAccountEntity toAcc = accountRepository.findByAppIdAndSdkAccount(toAppId, toAccount);

        String extMsgType = extBo.getMsgType();
        ImMessageEntity msgEntity = new ImMessageEntity();
        // Each table has its own Redis key. Its current maximum msgId is passed to incrFrom with
        // that key, so jskf and regular ids are counted separately.
        if (zkFlag){
            // 设置消息Id
            Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();

            msgEntity.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));
        } else {
            // 设置消息Id
            Long currentMaxMsgId = singleMsgRepository.findByMsgIdMax();

            msgEntity.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
        }

        Long msgSeq = reqVO.getMsgSeq();
        // The provider's sequence number is stored as text, and a null sequence stays null.
        msgEntity.setApiMsgId(msgSeq == null ? null : String.valueOf(msgSeq));
        // The client id from Data is the key that recallImMsg updates by. convertSigleMsg also
        // returns it, in preference to other ids, as the message id.
        msgEntity.setClientMsgId(extBo.getMsgId());

        // The msgType in Data, compared case-insensitively, picks the stored element type. TEXT
        // takes its content from the TIMTextElem element, while SOUND and PICTURE store the
        // attachment URL; any other type returns before anything is saved.
        if ("TEXT".equalsIgnoreCase(extMsgType)) {
            msgEntity.setMsgType("TIMTextElem");
            // Without a text element, or when emoji conversion throws, the row is still saved but
            // its message stays unset.
            if (textElmMsg != null) {
                try {
                    Object textObj = textElmMsg.getMsgContent();
                    String textObjStr = JSON.toJSONString(textObj);
                    JSONObject text = JSON.parseObject(textObjStr);
                    // emojiConvert encodes the text before it is stored, and convertSigleMsg
                    // reverses this with emojiRecovery when reading.
                    msgEntity.setMessage(EmojiConvertUtil.emojiConvert(text.getString("Text")));
                } catch (Exception e) {
                    log.error("emoji表情转换失败!{}", e);
                }
            }
        } else if ("SOUND".equalsIgnoreCase(extMsgType)) {
            msgEntity.setDuration(extBo.getDuration());
            msgEntity.setMsgType("TIMSoundElem");
            msgEntity.setMessage(extBo.getAttacheUrl());
        } else if ("PICTURE".equalsIgnoreCase(extMsgType)) {
            msgEntity.setMsgType("TIMImageElem");
            msgEntity.setMessage(extBo.getAttacheUrl());
        } else {
            log.error("无法解析的自定义消息真实类型:{}", extMsgType);
            return;
        }

        Long msgTime = reqVO.getMsgTime();
        if (msgTime != null) {
            // The provider time is in epoch seconds. The formatter receives milliseconds
            // (1700000000 becomes 1700000000000), while TimeStamp keeps the seconds.
            msgEntity.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, msgTime * 1000));
            msgEntity.setTimeStamp(msgTime);
        } else {
            // Without a provider time, both fields fall back to the current time.
            msgEntity.setMsgTime(DateUtils.getCurrentDateToString());
            msgEntity.setTimeStamp(DateUtils.getSecondTimestamp());
        }

        msgEntity.setOptPlatform(reqVO.getOptPlatform());
        msgEntity.setReceiverId(toAcc.getId());
        msgEntity.setSenderId(fromAcc.getId());
        msgEntity.setSessionId(sessionId);

        // A jskf row is saved as a same-named-property copy of the built entity and triggers no
        // pushes. A regular row is saved and then drives the unread, offline and session-record
        // pushes.
        if (zkFlag){
            ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
            BeanUtils.copyProperties(msgEntity, singleJskfMsg);
            imMessageJskfRepository.saveAndFlush(singleJskfMsg);
        } else {
            // 保存
            singleMsgRepository.saveAndFlush(msgEntity);

            // Only JTYS sessions also push an unread-message notice that carries the saved entity.
            if (BusiCodeEnum.JTYS.getBusiCodeEnumValue().equals(busiCode)) {
                imBusiPushService.pushUnreadMsg(busiCode, BusiPushTypeEnum.MSG_JTYS_UN_READ, msgEntity);
            }

            // ZXZX uses pushOfflineMsg; every other business code uses pushOfflineMsgV2.
            if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(busiCode)) {
                imBusiPushService.pushOfflineMsg(toAccount, busiCode, treatmentId);
            } else {
                imBusiPushService.pushOfflineMsgV2(toAccount, busiCode, treatmentId);
            }

            // msgTime is passed as received and may be null, even though the saved entity's
            // timestamp was filled in above.
            imBusiPushService.sessionRecorder(fromAccount, toAccount, busiCode, treatmentId, msgTime);
        }
    }

    @Override
    public void updateAccountLineStatus(IMTencentCallBackReqVO reqVO) {
        TencentChangeStateVO info = reqVO.getInfo();
        if (info == null) {
            log.error("状态更改回调后收到的INFO内容为空!");
            return;
        }

        String action = info.getAction();
        String sdkAccount = info.getToAccount();
        String reason = info.getReason();

        // One SDK account can have several rows, one per application, and every returned row gets
        // the same status.
        List<ImAccountEntity> accountList = accountRepository.findBySdkAccount(sdkAccount);

        if (accountList.isEmpty()) {
            log.error("状态更改回调,此[{}]账号未查询到记录!", sdkAccount);
            return;
        }

        accountList.stream().forEach(account -> {
            // Login sets 1; Logout and any other action set 0.
            if ("Login".equals(action)) {
                account.setLineStatus(1);
            } else if ("Logout".equals(action)) {
                account.setLineStatus(0);
            }else {
                account.setLineStatus(0);
            }
            account.setReseaon(reason);
            account.setUpdateDateTime(DateUtils.getCurrentDateToString());
        });
        // All the changed rows are written in a single saveAll after the loop.
        accountRepository.saveAll(accountList);

        // 医生 或者WEB端 在线状态同步到im_online_status
        if (IMOptPlatformEnum.WEB.name().equalsIgnoreCase(reqVO.getOptPlatform()) || info.getToAccount().endsWith("EHOS_DOCTOR")) {
            IMUpdateOnlineStatusReqVO updateOnlineStatusReqVO = new IMUpdateOnlineStatusReqVO();
            updateOnlineStatusReqVO.setSdkAccount(info.getToAccount());
            updateOnlineStatusReqVO.setOptPlatform(reqVO.getOptPlatform());
            updateOnlineStatusReqVO.setOnlineStatus(info.getAction());
            updateOnlineStatusReqVO.setReason(info.getReason());
            updateOnlineStatusReqVO.setSdkAppid(reqVO.getSdkAppId());
            log.info("在线状态更改回调 == 同步状态到im_online_status表,{}", JSON.toJSONString(updateOnlineStatusReqVO));
            sessionService.updateOnlineStatus(updateOnlineStatusReqVO);
        }
    }

    @Override
    public void saveTencentGroupMsg(IMTencentCallBackReqVO reqVO) {
        log.info("=========im.msg.group.msg进入saveTencentGroupMsg=========");
        String fromAccount = reqVO.getFromAccount();
        Long apiMsgId = reqVO.getMsgSeq();
        Long sendMsgTime = reqVO.getMsgTime();
        String optPlatform = reqVO.getOptPlatform();
        List<TencentMsgBodyVO> msgBodys = reqVO.getMsgBody();
        // A null or empty body ends the method with an info log instead of an error.
        if (msgBodys == null || msgBodys.isEmpty()) {
            log.info("群组消息  msgBodys >>>>> is null> {} , completed!", msgBodys);
            return;
        }
        Map<String, TencentMsgBodyVO> mapByType = msgBodys.stream().collect(Collectors.toMap(TencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));

        TencentMsgBodyVO textBodyVO = mapByType.get("TIMTextElem");
        TencentMsgBodyVO customBodyVO = mapByType.get("TIMCustomElem");

        if (customBodyVO == null) {
            log.error("群组消息  customElem >>>>> is null>{} , completed!", customBodyVO);
            return;
        }
        // 消息内容
        Object cusObj = customBodyVO.getMsgContent();
        // Converts the content to JSON and back through JsonUtils, which binds Data the same way
        // as the single-chat path.
        TencentCustomElemMsgVo customElemVo = JsonUtils.convertObject(JsonUtils.convertObject(cusObj), TencentCustomElemMsgVo.class);
        String cusElemData = customElemVo.getData();
        if (StringUtils.isBlank(cusElemData)) {
            log.error("群组消息自定义数据为空，不执行任何操作!");
            return;
        }
        // 去掉'\n'后再转换
        TencentSingleMsgExtBO extVo = JsonUtils.convertObject(cusElemData.replaceAll("\n", ""), TencentSingleMsgExtBO.class);

        if (extVo == null) {
            log.info("群组消息 extVo >>>>> is null>{} , completed!", extVo);
            return;
        }
        Long userAction = extVo.getUserAction();
        // Because && binds tighter than ||, this reads as null || (not 2050 && not 2000), so only
        // 2000 and 2050 continue.
        if (userAction == null || userAction.longValue() != 2050L
            && userAction.longValue() != 2000L) {
            log.info("群组消息 userAction= {} >>>>> is not active message ! , completed!", userAction);
            return;
        }

        // 客户端消息Id
        String clientMsgId = extVo.getMsgId();
        // A message whose client id is already stored is skipped, which makes repeated callbacks
        // idempotent. A blank client id skips this check and always inserts.
        if (StringUtils.isNotBlank(clientMsgId)) {
            ImGroupMsgEntity groupMsgPo = groupMsgRepository.findByClientMsgId(clientMsgId);
            if (groupMsgPo != null) {
                log.info("群组消息  clientMsgId > {} >>>>> is already exist! , completed!", clientMsgId);
                return;
            }
        }

        // session check
        String uniqueId = extVo.getAppointmentId();
        String busiCode = extVo.getBusinessCode();
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId(busiCode, uniqueId);
        // Starts as an empty entity so the jskf branch can copy into it; the regular branch
        // replaces it with the lookup result.
        ImSessionEntity session = new ImSessionEntity();

        if (Objects.isNull(imSessionJskfEntity)){
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, uniqueId);
            if (session == null) {
                log.info("群组消息  session > {}-{} >>>>> is not exist! , completed!", busiCode, uniqueId);
                // A group message with no session is forwarded on the async pool with push type
                // groupTest and business code im_test.
                toTestAsyncPool.execute(() -> msgProToTest(reqVO,"groupTest","im_test"));
                return;
            }
        } else {
            // Copies same-named properties, so the groupId and id read further down come from the
            // jskf session.
            BeanUtils.copyProperties(imSessionJskfEntity, session);
        }

        // The sender must also follow the x*appCode* format; the segment after the first '*' picks
        // the application.
        String[] splitAcocunt = fromAccount.split("\\*");
        String fromAppCode = splitAcocunt[1];
        // app check
        ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
        ImAccountEntity fAccount = accountRepository.findByAppIdAndSdkAccount(fromApp.getId(), fromAccount);
        // 消息类型
        String msgType = extVo.getMsgType();
        ImGroupMsgEntity imGroupMsgEntity = new ImGroupMsgEntity();
        // 设置消息Id
        Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();

        // Group ids use their own Redis key, given the group table's current maximum msgId.
        imGroupMsgEntity.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));

        // SOUND and PICTURE store the attachment URL. TEXT stores the emoji-encoded text when a
        // text element exists, and otherwise only the type. Any other type returns before saving.
        if ("SOUND".equalsIgnoreCase(msgType)) {
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setDuration(extVo.getDuration());
            imGroupMsgEntity.setMsgType("TIMSoundElem");
        } else if ("TEXT".equalsIgnoreCase(msgType)) {
            if (textBodyVO != null) {
                Object textObj = textBodyVO.getMsgContent();
                String textObjStr = JSON.toJSONString(textObj);
                JSONObject text = JSON.parseObject(textObjStr);
                try {
                    imGroupMsgEntity.setMsgContent(EmojiConvertUtil.emojiConvert(text.getString("Text")));
                } catch (UnsupportedEncodingException e) {
                    log.error("群组消息 emoji表情转换失败!{}", e);
                }
            }
            imGroupMsgEntity.setMsgType("TIMTextElem");
        } else if ("PICTURE".equalsIgnoreCase(msgType)) {
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setMsgType("TIMImageElem");
        } else {
            log.info("群组消息 \tmsgType > {} >>>>> is not Definition! completed!", msgType);
            return;
        }

        // apiMsgId stays unset when the callback has no sequence number.
        if (apiMsgId != null) {
            imGroupMsgEntity.setApiMsgId(String.valueOf(apiMsgId));
        }
        imGroupMsgEntity.setClientMsgId(clientMsgId);

        if (sendMsgTime != null) {
            imGroupMsgEntity.setTimeStamp(sendMsgTime);
            imGroupMsgEntity.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, sendMsgTime * 1000));

        } else {
            // Without a send time, both fields fall back to now, with TimeStamp in seconds.
            imGroupMsgEntity.setTimeStamp(DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            imGroupMsgEntity.setMsgTime(DateUtils.getCurrentDateToString());
        }
        imGroupMsgEntity.setOptPlatform(optPlatform);
        // The group id and session id come from whichever session table matched.
        imGroupMsgEntity.setGroupId(session.getGroupId());
        imGroupMsgEntity.setSenderId(fAccount.getId());
        imGroupMsgEntity.setSessionId(session.getId());
        groupMsgRepository.saveAndFlush(imGroupMsgEntity);

        log.info(">>>>>>群组消息保存成功: " + imGroupMsgEntity.getId());
    }

    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> getImMsg(IMQueryMsgReqVO reqVO) {
        String appCode = reqVO.getAppCode();
        String userId = reqVO.getUserId();
        String accountId = null;
        // appCode is optional. When it is given, both the app and the user's account in that app
        // must exist, or an error is returned; when it is blank, accountId stays null.
        if (StringUtils.isNotBlank(appCode)) {
            ImApplicationEntity app = appRepository.findByAppCode(appCode);
            if (app == null) {
                return BaseResponse.error("账号不存在!");
            }
            String appId = app.getId();
            ImAccountEntity account = accountRepository.findByAppIdAndUserId(appId, userId);
            if (account == null) {
                return BaseResponse.error("账号不存在!");
            }
            accountId = account.getId();
        }

        List<String> appointmentId = reqVO.getAppointmentId();

        IMQueryMsgParamsBO paramsBO = new IMQueryMsgParamsBO();

        paramsBO.setAccountId(accountId);

        Long startDate = reqVO.getStartDate();
        Long endDate = reqVO.getEndDate();
        // The bounds are epoch seconds scaled to milliseconds. Only positive values become a
        // formatted bound, so 0 or null leaves that side open.
        if (startDate != null && startDate > 0) {
            paramsBO.setStartDate(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, startDate * 1000));
        }
        if (endDate != null && endDate > 0) {
            paramsBO.setEndDate(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, endDate * 1000));
        }
        paramsBO.setPage(reqVO.getPage());
        paramsBO.setPageSize(reqVO.getPageSize());

        List<ImSessionEntity> imSessions = new ArrayList<>();
        Boolean zkFlag = false;
        // jskf sessions take precedence: if any match, they are copied into ImSessionEntity
        // objects and zkFlag sends the query to imJskfMsgDao. The regular table is searched only
        // when there are none, and an error is returned when neither matches.
        List<ImSessionJskfEntity> imSessionJskfs = imSessionJskfRepository
            .findBatchSession(appointmentId, reqVO.getBusinessCode());
        
        if (imSessionJskfs.isEmpty()){
            imSessions = sessionRepository
                .findBatchSession(appointmentId, reqVO.getBusinessCode());
            if (imSessions.isEmpty()){
                return BaseResponse.error("会话不存在!");
            }
        } else {
            for (ImSessionJskfEntity imSessionJskfEntity : imSessionJskfs){
                ImSessionEntity imSessionEntity = new ImSessionEntity();
                BeanUtils.copyProperties(imSessionJskfEntity, imSessionEntity);
                imSessions.add(imSessionEntity);
            }
            zkFlag = true;
        }

        int sessSize = imSessions.size();
        StringBuilder sesIdsBuilder = new StringBuilder();
        // Joins the ids as quoted, comma-separated values with no trailing comma, so ids a and b
        // become 'a','b'.
        for (int i = 1; i <= sessSize; i++) {
            sesIdsBuilder.append("'").append(imSessions.get(i - 1).getId()).append("'");
            if (sessSize != i) {
                sesIdsBuilder.append(",");
            }
        }
        paramsBO.setSessionIds(sesIdsBuilder.toString());

        // The value is trimmed and compared case-insensitively; anything other than ASC, null
        // included, sorts DESC.
        if ("ASC".equalsIgnoreCase(StringUtils.trim(reqVO.getSortOrder()))) {
            paramsBO.setSortOrder("ASC");
        } else {
            paramsBO.setSortOrder("DESC");
        }

        String msgType = reqVO.getMsgType();
        List<IMSingleMsgResultBO> querySingleMsg = new ArrayList<>();
        // "1" queries single messages and "0" group messages. Any other value only logs, and the
        // call still succeeds with an empty list.
        if ("1".equals(msgType)) {
            if (zkFlag){
                querySingleMsg = imJskfMsgDao.querySingleMsg(paramsBO);
            } else {
                querySingleMsg = imMsgDao.querySingleMsg(paramsBO);
            }
        } else if ("0".equals(msgType)) {
            if (zkFlag){
                querySingleMsg = imJskfMsgDao.queryGroupMsg(paramsBO);
            } else {
                querySingleMsg = imMsgDao.queryGroupMsg(paramsBO);
            }
        } else {
            log.error("未知的消息类型:{}", msgType);
        }

        return BaseResponse.success(convertSigleMsg(querySingleMsg));
    }

    private List<IMSingleMsgResultVO> convertSigleMsg(List<IMSingleMsgResultBO> msgList) {
        List<IMSingleMsgResultVO> resultVOs = new ArrayList<>();
        msgList.stream().forEach(msg -> {
            IMSingleMsgResultVO resultVO = new IMSingleMsgResultVO();
            resultVO.setAppointmentId(msg.getAppointmentId());
            resultVO.setFromNick(msg.getSendFromNick());
            resultVO.setGroupId(msg.getGroupId());
            resultVO.setReceiver(msg.getReceSdkAccount());
            resultVO.setSender(msg.getSendSdkAccount());
            resultVO.setSendTime(msg.getMsgTime());
            resultVO.setThirdSdkAccount(msg.getSendSdkAccount());
            // The timestamp comes back from the DAO as text and is parsed to seconds.
            resultVO.setTimeStamp(Long.parseLong(msg.getTimeStamp()));
            resultVO.setBusinessCode(msg.getBusinessCode());
            String msgType = msg.getMsgType();
            String msgContent = msg.getMsgContent();
            // Maps stored element types back to the client names TEXT, SOUND and PICTURE, and
            // passes unknown types through unchanged. If emoji recovery fails, the content is left
            // unset.
            if ("TIMTextElem".equals(msgType)) {
                resultVO.setMsgType("TEXT");
                try {
                    resultVO.setMsgContent(EmojiConvertUtil.emojiRecovery(msgContent));
                } catch (UnsupportedEncodingException e) {
                    log.error("获取单聊消息转换EMOJI时异常:{}", msgContent);
                }
            } else if ("TIMSoundElem".equals(msgType)) {
                resultVO.setMsgType("SOUND");
                resultVO.setFileUrl(msgContent);
                resultVO.setMsgContent(msgContent);
                // A blank duration becomes null instead of being parsed.
                resultVO.setDuration(StringUtils.isBlank(msg.getDuration()) ? null : Integer.parseInt(msg.getDuration()));
            } else if ("TIMImageElem".equals(msgType)) {
                resultVO.setMsgType("PICTURE");
                resultVO.setFileUrl(msgContent);
                resultVO.setMsgContent(msgContent);
            }else {
                resultVO.setMsgType(msg.getMsgType());
                resultVO.setMsgContent(msgContent);
            }

            String apiMsgId = msg.getApiMsgId();
            String clientMsgId = msg.getClientMsgId();

            // Picks the returned msgId: the client id first; otherwise, when apiMsgId exists,
            // msgRandom from the content, falling back to apiMsgId; otherwise the row id. For
            // example, with no client id, apiMsgId "42" and content {"msgRandom":7}, the result is
            // "7", and plain-text content gives "42".
            if (StringUtils.isNotEmpty(clientMsgId)) {
                resultVO.setMsgId(clientMsgId);
            } else {

                // 无客户端消息Id时，优先取消息内容中的msgRandom
                if (StringUtils.isNotBlank(apiMsgId)){
                    // isValidObject guards the parse, so plain text or a file URL yields an empty
                    // object and falls back to apiMsgId.
                    JSONObject jsonObject = JSON.isValidObject(msgContent) ? JSONObject.parseObject(msgContent) : new JSONObject();
                    Object msgRandom = jsonObject.get("msgRandom");
                    if (Objects.isNull(msgRandom)){
                        resultVO.setMsgId(apiMsgId);
                    } else {
                        resultVO.setMsgId(msgRandom.toString());
                    }
                } else {
                    resultVO.setMsgId(msg.getId());
                }
            }

            resultVOs.add(resultVO);
        });

        return resultVOs;
    }

    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> queryImNoReadMsg(IMQueryNoReadMsgReqVO reqVO) {

        QueryImNoReadMsgParamsBO paramsBO = new QueryImNoReadMsgParamsBO();

        paramsBO.setAppCode(reqVO.getAppCode());
        paramsBO.setSdkAccount(reqVO.getAccount());

        Long msgTime = reqVO.getMsgTime();
        // msgTime goes to the formatter unscaled, so it is treated as milliseconds, unlike
        // getImMsg's bounds in seconds.
        if (msgTime != null && msgTime.intValue() != 0) {
            String startDate = DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN, msgTime);
            paramsBO.setStartDate(startDate);
        }

        List<IMSingleMsgResultBO> msgList = new ArrayList<>();
        // 0 group one session
        if (reqVO.getMsgType().equals(0)) {
            // A message type of 0 queries unread group messages by app code and account alone; any
            // other value queries unread single messages in the matched sessions.
            msgList = imMsgDao.queryImNoReadMsg(paramsBO);
        } else {
            // Only the regular session table is read here. Zero matching sessions produce an empty
            // id string for the DAO.
            List<ImSessionEntity> imSessions = sessionRepository.findBatchSession(reqVO.getAppointmentId(), reqVO.getBusinessCode());
            int sessSize = imSessions.size();
            StringBuilder sesIdsBuilder = new StringBuilder();
            for (int i = 1; i <= sessSize; i++) {
                sesIdsBuilder.append("'").append(imSessions.get(i - 1).getId()).append("'");
                if (sessSize != i) {
                    sesIdsBuilder.append(",");
                }
            }
            paramsBO.setSessionIds(sesIdsBuilder.toString());
            msgList = imMsgDao.querySingleImNoReadMsg(paramsBO);
        }
        return BaseResponse.success(convertSigleMsg(msgList));
    }

    @Override
    public BaseResponse<Object> recallImMsg(IMRecallMsgReqVO reqVO) {
        log.info("消息撤回 接口入参:{}", JSON.toJSONString(reqVO));
        Short msgType = reqVO.getMsgType();
        // 消息客户端Id
        String clientMsgId = reqVO.getClientMsgId();
        // For single messages, the jskf table is checked by client id first: a match is updated
        // there, and otherwise the regular table is updated.
        if (ImMsgEnum.TypeEnum.SINGLE.getValue() == msgType.shortValue()) {
            Optional<ImMessageJskfEntity> optional = imMessageJskfRepository.findByClientMsgId(clientMsgId);
            if (!optional.isPresent()) {
                singleMsgRepository.updateSingleMessageStatus(clientMsgId, IMMsgStatus.RECALL.getValue());
            } else {
                imMessageJskfRepository.updateSingleMessageStatus(clientMsgId, IMMsgStatus.RECALL.getValue());
            }
        } else if (ImMsgEnum.TypeEnum.GROUP.getValue() == msgType.shortValue()) {
            groupMsgRepository.updateGroupMessageStatus(clientMsgId, IMMsgStatus.RECALL.getValue());
        } else {
            log.info("[消息撤回] 消息类型有误,msgType:{}", reqVO.getMsgType());
            // An unknown message type returns an error before any update or push.
            return BaseResponse.error(ErrorEnum.INVALID_PARAMETER, "[消息撤回]消息类型有误");
        }

        // Runs after the status update for both single and group messages, and carries the client
        // id that was marked.
        imPushMsgService.pushRecallMsg(reqVO.getSdkAccount(), reqVO.getBusiCode(), reqVO.getTreatmentId(), reqVO.getClientMsgId());

        return BaseResponse.success();
    }

    @Override
    public String clearSingleRelationInfo() {
        // The deletes run on the async pool, so the log line and the returned text follow
        // submission, not completion.
        toTestAsyncPool.execute(() -> {
            //获取上周时间
            String lastWeekStr = DateUtils.getLastWeekToString();
            //设置开始时间
            String startDateStr = lastWeekStr +" 00:00:00";
            //设置结束时间
            String endDayStr = lastWeekStr+ " 23:59:59";
            //删除单聊关系表数据
            imSingleMsgRelationJskfRepository.deleteSeverDaysSingleMsgRelationData(startDateStr, endDayStr);
            //删除消息表数据
            imMessageJskfRepository.deleteSeverDaysMessageData(startDateStr, endDayStr);
            //删除账号关系表数据
            imMemberJskfRepository.deleteSeverDaysImMemberData(startDateStr, endDayStr);
            //删除会话关系表数据
            imSessionJskfRepository.deleteSeverDaysImSessionData(startDateStr, endDayStr);
        });

        log.info("定时删除单聊关系信息完成");
        return "删除单聊关系信息完毕!";
    }

    private void msgProToTest(IMTencentCallBackReqVO reqVO, String pushType, String busiCode){
        // Forwards only when a config row exists for this push type and business code and its
        // status is ON.
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode(pushType, busiCode);
        if (configEntity != null && BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())){
            // Target is the configured domain plus "/cloud" plus the configured uri, so domain D
            // and uri /p give D/cloud/p.
            String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
            log.info("消息转至测试环境IM,请求params:{}", JSON.toJSONString(reqVO));

            JSONObject object = JSONObject.parseObject(JSON.toJSONString(reqVO));

            // Posts the whole callback as UTF-8 JSON; the response is only logged and never
            // affects the caller.
            String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);
            log.info("消息转发至测试环境IM服务器 响应={}", result);
        }
    }
}
