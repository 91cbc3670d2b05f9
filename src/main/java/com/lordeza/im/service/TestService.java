/*
 * Stores Tencent IM single-chat and group-chat callbacks as message rows, in the test environment.
 * Each handler reads the custom element's data and keeps only user actions 2000 and 2050. It then
 * looks up the session, first in the table its comments call the new architecture and then in the
 * old one. If neither holds the session, the raw callback goes to an asynchronous forwarder, which
 * posts it to an endpoint read from push configuration. Otherwise it builds the message entity and
 * takes its msgId from a Redis counter, using a separate key for each table. After saving a
 * single-chat message it triggers unread, offline and session-recording pushes.
 */
package com.lordeza.im.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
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
import com.lordeza.im.pojo.vo.IMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.TencentMsgBodyVO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMessageJskfRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionJskfRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
 * 测试环境的服务类
 *
 */
@Service
public class TestService {
    private static final Logger log = LoggerFactory.getLogger(TestService.class);

    @Autowired
    private ImSessionRepository sessionRepository;

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private ImApplicationRepository appRepository ;

    @Autowired
    private ImMessageRepository singleMsgRepository;

    @Autowired
    private IMBusiPushService imBusiPushService ;

    @Autowired
    private ImGroupMsgRepository groupMsgRepository;

    @Autowired
    private ImBusiPushConfigRepository pushConfigRepository;

    /**
     * Executor bean used only to run msgProToDev, so the callback handler returns without waiting
     * for the HTTP forward.
     */
    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool ;

    @Autowired
    private ImSessionJskfRepository imSessionJskfRepository ;

    @Autowired
    private ImMessageJskfRepository imMessageJskfRepository ;
    /**
     * Gives out the msgId counters, with one key for each message table.
     */
    @Autowired
    private RedisUtil redisUtil;

    /**
     * 用于测试 保存单聊回调消息
     * @param reqVO
     */
    public void saveTencentC2CMsg(IMTencentCallBackReqVO reqVO){
        log.info("----测试环境---单聊消息回调 保存 进入service方法!!!==>reqVO:{}",JSONObject.toJSONString(reqVO));
        List<TencentMsgBodyVO> msgBodyList = reqVO.getMsgBody();
        if(msgBodyList == null){
            log.error( "----测试环境---解析单聊消息时msgBodyList是空的，不执行任何操作!" );
            return;
        }
        // Indexes the message bodies by element type; if two bodies share a type, the merge
        // function keeps the one that comes first in the list.
        Map<String, TencentMsgBodyVO> msgTypeMap = msgBodyList.stream().collect(
                Collectors.toMap(TencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));
        // 解析自定义消息
        TencentMsgBodyVO cutomElmMsg = msgTypeMap.get("TIMCustomElem");
        if(cutomElmMsg == null){
            log.error("---经解析自定义消息数据为空，不执行任何操作!");
            return;
        }
        Object cusMsgContent = cutomElmMsg.getMsgContent();
        // 解析文本消息
        TencentMsgBodyVO textElmMsg = msgTypeMap.get("TIMTextElem");
        // Round-trips msgContent through JSON so that whatever object the callback deserialized
        // into becomes a TencentCustomElemMsgVo.
        TencentCustomElemMsgVo customVoData = JSON.parseObject(JSON.toJSONString(cusMsgContent), TencentCustomElemMsgVo.class);
        String diyData = customVoData.getData();
        if(StringUtils.isBlank(diyData)){
            log.error("---单聊消息自定义数据为空，不执行任何操作!");
            return;
        }
        // Literal newlines are stripped from the embedded JSON string before it is parsed into the
        // extension object.
        TencentSingleMsgExtBO extBo = JsonUtils.convertObject(diyData.replaceAll("\n",""),TencentSingleMsgExtBO.class);
        Long userAction = extBo.getUserAction();
        // The null check must come before intValue() below, which would throw on a null Long.
        if(userAction == null || userAction == 0 ){
            log.error("----测试环境---userAction是空或0的，不执行任何操作!");
            return;
        }
        int intValue = userAction.intValue();
        // Only actions 2000 and 2050 are stored; any other non-zero action returns without
        // logging.
        if(!(2000 == intValue || 2050 == intValue)){
            return;
        }
        String busiCode = extBo.getBusinessCode();
        String treatmentId = extBo.getAppointmentId();
        //查询群会话是否是新老架构
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId( busiCode , treatmentId  );
        //查询群会话
        String sessionId="";
        //标识是否是新架构的会话,默认false
        Boolean zkFlag = false;
        // The new-architecture table wins: when it has the session, the old table is never queried
        // and zkFlag steers the save into the jskf message table.
        if(Objects.isNull(imSessionJskfEntity)){
            ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,treatmentId);
            if(session == null){
                log.error("单聊消息接收查询session时为空，不执行任何操作");
                //异步转发至开发环境
                toTestAsyncPool.execute(() -> msgProToDev(reqVO,"c2cToTest","im_test"));
                return;
            }
            sessionId = session.getId();
        }else{
            //查到了新架构的会话
             sessionId = imSessionJskfEntity.getId();
            // 标识是新架构的会话
             zkFlag = true;
        }
        //构建消息实体
        String fromAccount = reqVO.getFromAccount();
        String toAccount = reqVO.getToAccount();
        // Accounts are split on '*' and the app code is taken from index 1, so an account such as
        // "u*APP*x" gives "APP". An account without a '*' throws ArrayIndexOutOfBoundsException.
        String[] splitFacc = fromAccount.split("\\*");
        String[] splitTacc = toAccount.split("\\*");
        String fromAppCode = splitFacc[1];
        String toAppCode = splitTacc[1];

        ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
        String fromAppId = fromApp.getId();
        ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
        String toAppId = toApp.getId();

        //查询会话发消息的账号信息
        ImAccountEntity fromAcc = accountRepository.findByAppIdAndSdkAccount(fromAppId, fromAccount);
        //查询会话的接收消息账号信息
        ImAccountEntity toAcc = accountRepository.findByAppIdAndSdkAccount(toAppId,toAccount);

        String extMsgType = extBo.getMsgType();

        ImMessageEntity msgEntity = new ImMessageEntity();
        // msgId is the next number of the counter of the table that will store this row. The two
        // tables keep separate sequences.
        if(zkFlag){
            // The table's current max msgId is passed to the counter together with that table's
            // key.
            Long currentMaxMsgId = imMessageJskfRepository.findByMsgIdMax();
            msgEntity.setMsgId(redisUtil.incrFrom("im_message_jskf_msg_id", currentMaxMsgId));

        }else{
            Long currentMaxMsgId = singleMsgRepository.findByMsgIdMax();
            msgEntity.setMsgId(redisUtil.incrFrom("im_message_msg_id", currentMaxMsgId));
        }
        Long msgSeq = reqVO.getMsgSeq();
        // The Tencent sequence number is kept as a string, and a missing sequence leaves apiMsgId
        // null.
        msgEntity.setApiMsgId(msgSeq==null?null:String.valueOf(msgSeq));
        msgEntity.setClientMsgId(extBo.getMsgId());

        // msg Type
        if( "TEXT".equalsIgnoreCase(extMsgType) ){
            msgEntity.setMsgType( "TIMTextElem");
            // If the callback carries no TIMTextElem body, the row is still saved with its message
            // unset.
            if ( textElmMsg != null ){
                try {
                    Object textObj = textElmMsg.getMsgContent();
                    String textObjStr = JSON.toJSONString(textObj);
                    JSONObject text = JSON.parseObject(textObjStr);
                    msgEntity.setMessage( EmojiConvertUtil.emojiConvert( text.getString("Text") ) );
                } catch (Exception e) {
                    // Any exception during conversion is only logged, and the message field stays
                    // empty.
                    log.error( "emoji表情转换失败!{}",e );
                }
            }
        }else if( "SOUND".equalsIgnoreCase(extMsgType) ){
            msgEntity.setDuration(extBo.getDuration());
            msgEntity.setMsgType("TIMSoundElem");
            msgEntity.setMessage(extBo.getAttacheUrl());
        }else if ("PICTURE".equalsIgnoreCase(extMsgType)){
            msgEntity.setMsgType("TIMImageElem");
            msgEntity.setMessage(extBo.getAttacheUrl());
        }else{
            log.error("无法解析的自定义消息真实类型:{}",extMsgType);
            return;
        }
        //对发送时间做处理（单聊是有发送时间）
        Long msgTime = reqVO.getMsgTime();
        if(msgTime != null){
            // msgTime is in seconds and is multiplied to milliseconds for formatting, so
            // 1700000000 becomes 1700000000000 ms. The raw seconds go into timeStamp.
            msgEntity.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN,msgTime*1000));
            msgEntity.setTimeStamp(msgTime);
        }else{//不含msgTime时 设置发送时间为当前时间即可
            msgEntity.setMsgTime(DateUtils.getCurrentDateToString());
            msgEntity.setTimeStamp(DateUtils.getSecondTimestamp());
        }
        msgEntity.setOptPlatform(reqVO.getOptPlatform());
        msgEntity.setReceiverId(toAcc.getId());
        msgEntity.setSenderId(fromAcc.getId());
        msgEntity.setSessionId(sessionId);

        // BeanUtils copies the properties whose names match into the jskf entity, so exactly one
        // of the two tables receives the row.
        if(zkFlag){
            ImMessageJskfEntity singleJskfMsg = new ImMessageJskfEntity();
            BeanUtils.copyProperties(msgEntity,singleJskfMsg);
            imMessageJskfRepository.saveAndFlush(singleJskfMsg);
        }else{
            singleMsgRepository.saveAndFlush(msgEntity);
        }

        //JTYS业务，推送消息未读数量
        if(BusiCodeEnum.JTYS.getBusiCodeEnumValue().equals(busiCode)){
            //推送消息
            imBusiPushService.pushUnreadMsg(busiCode, BusiPushTypeEnum.MSG_JTYS_UN_READ,msgEntity);
        }
        //ZXZX业务推送离线消息
        if(BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals( busiCode )){
            imBusiPushService.pushOfflineMsg(toAccount,busiCode,treatmentId);
        }else{
            //其他业务推送离线消息
            imBusiPushService.pushOfflineMsgV2(toAccount,busiCode,treatmentId);
        }
        //消息入库处理完了,记录兜底会话
        imBusiPushService.sessionRecorder(fromAccount,toAccount,busiCode,treatmentId,msgTime);
    }


    /**
     *  处理群聊消息回调 消息类型需要是 SOUND| PICTURE | TEXT 之一
     * @param reqVO
     */
    public void saveTencentGroupMsg(IMTencentCallBackReqVO reqVO){
        log.info("=========----测试环境---im.msg.group.msg进入saveTencentGroupMsg=========");
        String fromAccount = reqVO.getFromAccount();
        Long apiMsgId = reqVO.getMsgSeq();
        Long sendMsgTime = reqVO.getMsgTime();
        String optPlatform = reqVO.getOptPlatform();
        List<TencentMsgBodyVO> msgBodys = reqVO.getMsgBody();
        // Unlike the single-chat path, an empty body list also returns early here.
        if(msgBodys==null || msgBodys.isEmpty()){
            log.info("----测试环境---群组消息  msgBodys >>>>> is null> {} , completed!",msgBodys);
            return;
        }
        Map<String, TencentMsgBodyVO> mapByType = msgBodys.stream().collect(
                Collectors.toMap(TencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));
        // 文本消息
        TencentMsgBodyVO textBodyVO = mapByType.get("TIMTextElem");
        // 自定义消息
        TencentMsgBodyVO customBodyVO = mapByType.get("TIMCustomElem");
        if(customBodyVO == null){
            log.error("----测试环境---群组消息  customElem >>>>> is null>{} , completed!",customBodyVO);
            return;
        }
        Object cusObj = customBodyVO.getMsgContent();
        // 真实传递的自定义消息实体
        TencentCustomElemMsgVo customElemVo = JsonUtils.convertObject( JsonUtils.convertObject(cusObj), TencentCustomElemMsgVo.class);
        String cusElemData = customElemVo.getData();
        if(StringUtils.isBlank(cusElemData)){
            log.error("----测试环境---群组消息自定义数据为空，不执行任何操作!");
            return;
        }
        // 获取消息扩展字段
        TencentSingleMsgExtBO extVo = JsonUtils.convertObject( cusElemData.replaceAll("\n",""), TencentSingleMsgExtBO.class);
        if(extVo == null){
            log.info("----测试环境---群组消息 extVo >>>>> is null>{} , completed!",extVo);
            return;
        }
        Long userAction = extVo.getUserAction();
        // The Long is unboxed for the comparisons, and that is safe only because of the null check
        // placed first.
        if(userAction == null || !(userAction == 2050 || userAction == 2000)){
            log.info("----测试环境---群组消息 userAction= {} >>>>> is not active message ! , completed!",userAction);
            return;
        }
        // 避免消息回调多次保存,存在则直接返回
        String clientMsgId = extVo.getMsgId();
        // Duplicate callbacks are detected by the client message id. When that id is blank the
        // check is skipped, so a repeated callback would be saved again.
        if(StringUtils.isNotBlank(clientMsgId)){
            ImGroupMsgEntity groupMsgPo = groupMsgRepository.findByClientMsgId(clientMsgId);
            if(groupMsgPo!= null){
                log.info("----测试环境---群组消息  clientMsgId > {} >>>>> is already exist! , completed!",clientMsgId);
                return;
            }
        }

        // 校验 session 是否存在 , 不存在 则转发至开发环境
        String uniqueId = extVo.getAppointmentId();
        String busiCode = extVo.getBusinessCode();
        //查询群会话是否是新老架构
        ImSessionJskfEntity imSessionJskfEntity = imSessionJskfRepository.findByBusiCodeAndTreatmentId( busiCode , uniqueId  );

        // session starts as an empty entity. In the new-architecture branch, properties with
        // matching names are copied into it, so getGroupId() and getId() below work the same for
        // either table.
        ImSessionEntity session = new ImSessionEntity();
        //没查询到新架构的群会话,就去查询老的
        if(Objects.isNull(imSessionJskfEntity)){
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,uniqueId);
            if (session== null){
                log.info("群组消息  session > {}-{} >>>>> is not exist! , completed!", busiCode,uniqueId);
                //异步转发至开发环境
                toTestAsyncPool.execute(() -> msgProToDev(reqVO,"groupTest","im_test"));
                return;
            }
        }else{
            //绑定字段，避免后续要用到会话时字段解析不到问题。
            BeanUtils.copyProperties(imSessionJskfEntity,session);
        }
        // 从fromAccount 解析出 appCode
        String[] splitAcocunt = fromAccount.split("\\*");
        String fromAppCode = splitAcocunt[1];
        // 发送消息的appId
        ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
        // 获取发送消息的用户
        ImAccountEntity fAccount = accountRepository.findByAppIdAndSdkAccount(fromApp.getId(), fromAccount);
        String msgType = extVo.getMsgType();

        ImGroupMsgEntity imGroupMsgEntity = new ImGroupMsgEntity();
        Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
        // The group table has its own counter key, separate from both single-chat keys.
        imGroupMsgEntity.setMsgId(redisUtil.incrFrom("im_group_msg_msg_id", currentMaxMsgId));
        // 消息对象
        if( "SOUND".equalsIgnoreCase( msgType ) ){
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setDuration(extVo.getDuration());
            imGroupMsgEntity.setMsgType("TIMSoundElem");
        }else if( "TEXT".equalsIgnoreCase( msgType ) ){
            // A missing text body leaves the content unset, but the row is still typed TIMTextElem
            // and saved.
            if(textBodyVO != null){
                Object textObj = textBodyVO.getMsgContent();
                String textObjStr = JSON.toJSONString(textObj);
                JSONObject text = JSON.parseObject(textObjStr);
                try {
                    imGroupMsgEntity.setMsgContent(EmojiConvertUtil.emojiConvert(text.getString("Text")));
                } catch (UnsupportedEncodingException e) {
                    log.error("----测试环境---群组消息 emoji表情转换失败!{}",e);
                }
            }
            imGroupMsgEntity.setMsgType("TIMTextElem");
        }else if( "PICTURE".equalsIgnoreCase( msgType )){
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setMsgType("TIMImageElem");
        }else{
            log.info("----测试环境---群组消息 \tmsgType > {} >>>>> is not Definition! completed!",msgType);
            return;
        }
        // 消息发送特殊字段
        if(apiMsgId!=null){
            imGroupMsgEntity.setApiMsgId(String.valueOf(apiMsgId));
        }
        imGroupMsgEntity.setClientMsgId(clientMsgId);
        // Without a callback time, the current time in seconds and its formatted string are used
        // instead.
        if(sendMsgTime!=null){
            imGroupMsgEntity.setTimeStamp(sendMsgTime);
            imGroupMsgEntity.setMsgTime(DateUtils.longToStrDate(DateUtils.DATE_TIME_PATTERN,sendMsgTime*1000));
        }else{
            imGroupMsgEntity.setTimeStamp(DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            imGroupMsgEntity.setMsgTime(DateUtils.getCurrentDateToString());
        }
        imGroupMsgEntity.setOptPlatform(optPlatform);
        // 群消息关联字段
        imGroupMsgEntity.setGroupId(session.getGroupId());
        imGroupMsgEntity.setSenderId(fAccount.getId());

        imGroupMsgEntity.setSessionId(session.getId());
        // 保存消息
        groupMsgRepository.saveAndFlush(imGroupMsgEntity);
        log.info(">>>>>>----测试环境---群组消息保存成功: " + imGroupMsgEntity.getId());
    }

    /**
     * 消息转发至开发环境
     * @param reqVO
     * @param pushType
     * @param busiCode
     */
    private void msgProToDev(IMTencentCallBackReqVO reqVO,String pushType,String busiCode){
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode(pushType,busiCode);
        // A forward happens only if a config row exists for this push type and business code and
        // its status equals the ON value. Otherwise the callback is dropped quietly.
        if(configEntity== null || !BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())){
            return;// 未配置或未开启,直接返回
        }
        // The URL is the domain, then "/cloud", then the configured uri, so domain "A" with uri
        // "/b" gives "A/cloud/b".
        String url = configEntity.getDomain() + "/cloud"+configEntity.getUri();
        log.info("消息转至开发环境IM,请求params:{}",JSON.toJSONString(reqVO));
        // reqVO is serialized again with fastjson, so the posted body uses the same field names as
        // the log line above.
        JSONObject object = JSONObject.parseObject(JSON.toJSONString(reqVO));
        // The response is only logged and has no effect on anything else.
        String result = RestTemplateUtils.post(url,object, MediaType.APPLICATION_JSON_UTF8);
        log.info("消息转发至开发环境IM服务器 响应={}",result);

    }


}
