package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushStatusEnum;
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
import com.lordeza.im.pojo.entity.ImSessionEntity;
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
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.dao.IMMsgDao;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMMsgService;
import com.lordeza.im.service.IMPushMsgService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RestTemplateUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * @Description 消息接口类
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

    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool;

    /**
     * @Description: 单聊 发送消息之前 回调预处理
     */
    @Override
    public IMC2cMsgBeforeSendCallbackRespVO tencentC2CMsgSendBefore(IMTencentCallBackReqVO reqVO) {
        log.info("--单聊消息发送之前 回调---IMTencentCallBackReqVO:{}", JSON.toJSONString(reqVO));
        return new IMC2cMsgBeforeSendCallbackRespVO("OK", "", 0);
    }

    private IMC2cMsgBeforeSendCallbackRespVO updateIMTencentCallBackReqVO(IMTencentCallBackReqVO reqVO) {
        List<TencentMsgBodyVO> msgBody = reqVO.getMsgBody();
        List<TencentMsgBodyVO> msgBody1 = new ArrayList<>(msgBody);
        TencentMsgBodyVO tencentMsgBodyV = new TencentMsgBodyVO();
        JSONObject msgObject =new JSONObject();
        msgObject.put("Text","[图片/文字2]");
        tencentMsgBodyV.setMsgContent(msgObject);
        tencentMsgBodyV.setMsgType("TIMTextElem");
        msgBody1.add(tencentMsgBodyV);


        CopyOnWriteArrayList<Object> objects = new CopyOnWriteArrayList<>();
        for (TencentMsgBodyVO tencentMsgBodyVO : msgBody) {
            if ("TIMCustomElem".equals(tencentMsgBodyVO.getMsgType())) {
                Object msgContent = tencentMsgBodyVO.getMsgContent();
                JSONObject jsonObject = JSONObject.parseObject(JSON.toJSONString(msgContent));
                if (jsonObject != null) {
                    String data = jsonObject.getString("Data");
                    JSONObject datajson = JSONObject.parseObject(data);
                    if(datajson != null && ("PICTURE".equals(datajson.getString("msgType")) || "SOUND".equals(datajson.getString("msgType")))){
                        TencentMsgBodyVO tencentMsgBodyVO1 = new TencentMsgBodyVO();
                        JSONObject msgObject2 =new JSONObject();
                        msgObject2.put("Text","[图片/文字2]");
                        tencentMsgBodyVO1.setMsgContent(msgObject2);
                        tencentMsgBodyVO1.setMsgType("TIMTextElem");
                        msgBody1.add(tencentMsgBodyVO1);
                    }
                }
            }
        }


        //离线推送信息
        OfflinePushInfo offlinePushInfo = new OfflinePushInfo();
        AndroidInfo androidInfo = new AndroidInfo();
        //	OPPO手机系统消息这里必须填您在 OPPO 开发者平台上申请的 ChannelID，并且与demo端一致才可以收到 OPPO 的推送
        androidInfo.setSound("msgTritone.caf");
        androidInfo.setOPPOChannelID("test_OPPO_channel_id");

        ApnsInfo apnsInfo = new ApnsInfo();
		apnsInfo.setBadgeMode(1);
        apnsInfo.setSound("msgTritone.caf");
        apnsInfo.setTitle("自定义 apns title");
        apnsInfo.setSubTitle("自定义 apns SubTitle");
        apnsInfo.setImage("https://示例图片.jpg");

        //设置为 1时便不会接收到离线消息的推送
        offlinePushInfo.setPushFlag(0);
        offlinePushInfo.setTitle("离线Title  offlinePushInfo Title");
        offlinePushInfo.setDesc("离线Desc 推送内容");
        offlinePushInfo.setExt("离线Ext  透传内容");
        offlinePushInfo.setAndroidInfo(androidInfo);
        offlinePushInfo.setApnsInfo(apnsInfo);


        IMC2cMsgBeforeSendCallbackRespVO callbackRespVO = new IMC2cMsgBeforeSendCallbackRespVO("OK", "", 0, msgBody, offlinePushInfo);
        log.info("医生[{}]离线 修改消息体，响应:{}",reqVO.getToAccount(), JSON.toJSONString(callbackRespVO));
        return callbackRespVO;
    }

    /**
     * @Description: 单聊 发送之后回调保存消息记录
     */
    @Override
    public void saveTencentC2CMsg(IMTencentCallBackReqVO reqVO) {
        log.info("单聊消息回调 保存 进入service方法!!!==>reqVO:{}", JSONObject.toJSONString(reqVO));
        List<TencentMsgBodyVO> msgBodyList = reqVO.getMsgBody();
        if (msgBodyList == null) {
            log.error("解析单聊消息时msgBodyList是空的，不执行任何操作!");
            return;
        }
        /** 分离消息体中的各个消息 */
        Map<String, TencentMsgBodyVO> msgTypeMap = msgBodyList.stream().collect(Collectors.toMap(TencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));
        TencentMsgBodyVO cutomElmMsg = msgTypeMap.get("TIMCustomElem");

        if(cutomElmMsg == null){
            log.error("经解析自定义消息数据为空，不执行任何操作!");
            return;
        }

        Object cusMsgContent = cutomElmMsg.getMsgContent();

        TencentMsgBodyVO textElmMsg = msgTypeMap.get("TIMTextElem");

        TencentCustomElemMsgVo customVoData =  JSON.parseObject(JSON.toJSONString(cusMsgContent), TencentCustomElemMsgVo.class);
        String diyData = customVoData.getData();
        if (StringUtils.isBlank(diyData)) {
            log.error("单聊消息自定义数据为空，不执行任何操作!");
            return;
        }
        //拿到自定义数据
        TencentSingleMsgExtBO extBo = JsonUtils.convertObject(diyData.replaceAll("\n",""), TencentSingleMsgExtBO.class);
        Integer userAction = extBo.getUserAction();
        if (userAction == null || userAction.intValue() == 0) {
            log.error("userAction是空或0的，不执行任何操作!");
            return;
        }
        switch (userAction){
            case 2000:
            case 2050:
                String busiCode = extBo.getBusinessCode();
                String appointmentId = extBo.getAppointmentId();
                //查询会话
                ImSessionEntity session = null;
                if(StringUtils.isNotEmpty(extBo.getSessionId())){
                    session = sessionRepository.findByIdAndBusiCode(extBo.getSessionId(),busiCode);
                }else{
                    session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, extBo.getAppointmentId());
                }

                if (session == null) {
                    log.error("单聊消息接收查询session时为空，不执行任何操作");
                    toTestAsyncPool.execute(() -> {
                        msgProToTest(reqVO, "c2cToTest", "im_test");
                    });
                    return;
                }

                //查出发送方和接收方的应用及账号
                String fromAccount = reqVO.getFromAccount();
                String toAccount = reqVO.getToAccount();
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

                Long currentMaxMsgId = singleMsgRepository.findByMsgIdMax();

                msgEntity.setMsgId(currentMaxMsgId + 1);

                Long msgSeq = reqVO.getMsgSeq();
                msgEntity.setApiMsgId(msgSeq == null ? null : String.valueOf(msgSeq));
                msgEntity.setClientMsgId(extBo.getMsgId());

                if ("TEXT".equalsIgnoreCase(extMsgType)) {
                    msgEntity.setMsgType("TIMTextElem");
                    if(textElmMsg != null){
                        try {
                            Object textObj = textElmMsg.getMsgContent();
                            String textObjStr = JSON.toJSONString(textObj);
                            JSONObject text = JSON.parseObject(textObjStr);
                            //EMOJI表情入库需要转换
                            msgEntity.setMessage(EmojiConvertUtil.emojiConvert(text.getString("Text")));
                        }catch (Exception e){
                            log.error("emoji表情转换失败!{}",e);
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
                    log.error("无法解析的自定义消息真实类型:{}",extMsgType);
                    return;
                }

                Long msgTime = reqVO.getMsgTime();
                if(msgTime != null){
                    msgEntity.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss",msgTime * 1000));
                    msgEntity.setTimeStamp(msgTime);
                }else{
                    msgEntity.setMsgTime(DateUtils.getCurrentDateToString());
                    msgEntity.setTimeStamp(DateUtils.getSecondTimestamp());
                }

                msgEntity.setOptPlatform(reqVO.getOptPlatform());
                msgEntity.setReceiverId(toAcc.getId());
                msgEntity.setSenderId(fromAcc.getId());
                msgEntity.setSessionId(session.getId());
                singleMsgRepository.saveAndFlush(msgEntity);
                if(BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(busiCode)){
                    imBusiPushService.pushOfflineMsg(toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()));
                }else{
                    imBusiPushService.pushOfflineMsgV2(toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()));
                }
                imBusiPushService.sessionRecorder(fromAccount,toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()),msgTime);
                break;
            default:
                break;

        }
    }

    /**
     * @Description: 在线状态更改回调
     */
    @Override
    public void updateAccountLineStatus(IMTencentCallBackReqVO reqVO) {
        //拿出腾讯回调的INFO
        TencentChangeStateVO info = reqVO.getInfo();
        if (info == null) {
            log.error("状态更改回调后收到的INFO内容为空!");
            return;
        }
        String action = info.getAction();
        String sdkAccount = info.getToAccount();
        String reason = info.getReason();

        List<ImAccountEntity> accountList = accountRepository.findBySdkAccount(sdkAccount);
        if (accountList.isEmpty()) {
            log.error("状态更改回调,此[{}]账号未查询到记录!",sdkAccount);
            return;
        }
        accountList.stream().forEach(account ->{
            if("Login".equals(action)){
                account.setLineStatus(1);
            }else if("Logout".equals(action)){
                account.setLineStatus(0);
            }else{
                //其它T下线
                account.setLineStatus(0);
            }
            account.setReseaon(reason);
            account.setUpdateDateTime(DateUtils.getCurrentDateToString());
        });
        accountRepository.saveAll(accountList);
        //web端同步im_online_status表
        if(IMOptPlatformEnum.WEB.name().equalsIgnoreCase(reqVO.getOptPlatform())|| info.getToAccount().endsWith("EHOS_DOCTOR")){
            IMUpdateOnlineStatusReqVO updateOnlineStatusReqVO = new IMUpdateOnlineStatusReqVO();
            updateOnlineStatusReqVO.setSdkAccount(info.getToAccount());
            updateOnlineStatusReqVO.setOptPlatform(reqVO.getOptPlatform());
            updateOnlineStatusReqVO.setOnlineStatus(info.getAction());
            updateOnlineStatusReqVO.setReason(info.getReason());
            updateOnlineStatusReqVO.setSdkAppid(reqVO.getSdkAppId());
            log.info("在线状态更改回调 == 同步状态到im_online_status表,{}",JSON.toJSONString(updateOnlineStatusReqVO));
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
        Object cusObj = customBodyVO.getMsgContent();
        TencentCustomElemMsgVo customElemVo = JsonUtils.convertObject(JsonUtils.convertObject(cusObj), TencentCustomElemMsgVo.class);
        String cusElemData = customElemVo.getData();
        TencentSingleMsgExtBO extVo = JsonUtils.convertObject(cusElemData.replaceAll("\n",""), TencentSingleMsgExtBO.class);
        if (extVo == null) {
            log.info("群组消息 extVo >>>>> is null>{} , completed!", extVo);
            return;
        }
        Integer userAction = extVo.getUserAction();
        if(userAction.intValue() != 2050 && userAction.intValue() != 2000){
            log.info("群组消息 userAction= {} >>>>> is not active message ! , completed!",userAction);
            return;
        }
        String clientMsgId = extVo.getMsgId();
        if (StringUtils.isNotBlank(clientMsgId)) {
            ImGroupMsgEntity groupMsgPo = groupMsgRepository.findByClientMsgId(clientMsgId);
            if (groupMsgPo != null) {
                log.info("群组消息  clientMsgId > {} >>>>> is already exist! , completed!", clientMsgId);
                return;
            }
        }

        String busiCode = extVo.getBusinessCode();
        ImSessionEntity session = null;
        if(StringUtils.isNotEmpty(extVo.getSessionId())){
            session = sessionRepository.findByIdAndBusiCode(extVo.getSessionId(),busiCode);
        }else{
            session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, extVo.getAppointmentId());
        }

        if(session == null){
            log.info("群组消息  session > {}-{}---{} >>>>> is not exist! , completed!", busiCode, String.valueOf(extVo.getSessionId()), String.valueOf(extVo.getAppointmentId()));
            toTestAsyncPool.execute(() -> {
                msgProToTest(reqVO, "groupTest", "im_test");
            });
            return;
        }

        String[] splitAcocunt = fromAccount.split("\\*");
        String fromAppCode = splitAcocunt[1];

        ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);

        ImAccountEntity fAccount = accountRepository.findByAppIdAndSdkAccount(fromApp.getId(), fromAccount);
        String msgType = extVo.getMsgType();
        ImGroupMsgEntity imGroupMsgEntity = new ImGroupMsgEntity();

        Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();

        imGroupMsgEntity.setMsgId(currentMaxMsgId + 1);

        if ("SOUND".equalsIgnoreCase(msgType)) {
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setDuration(extVo.getDuration());
            imGroupMsgEntity.setMsgType("TIMSoundElem");
        } else if ("TEXT".equalsIgnoreCase(msgType)) {
            Object textObj = textBodyVO.getMsgContent();
            String textObjStr = JSON.toJSONString(textObj);
            JSONObject text = JSON.parseObject(textObjStr);
            try {
                //EMOJI表情入库需要转换
                imGroupMsgEntity.setMsgContent(EmojiConvertUtil.emojiConvert(text.getString("Text")));
            }catch (UnsupportedEncodingException e){
                log.error("群组消息 emoji表情转换失败!{}",e);
            }
            imGroupMsgEntity.setMsgType("TIMTextElem");
        } else if ("PICTURE".equalsIgnoreCase(msgType)) {
            imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
            imGroupMsgEntity.setMsgType("TIMImageElem");
        }else{
            log.info("群组消息 \tmsgType > {} >>>>> is not Definition! completed!", msgType);
            return;
        }
        if (apiMsgId != null) {
            imGroupMsgEntity.setApiMsgId(String.valueOf(apiMsgId));
        }
        imGroupMsgEntity.setClientMsgId(clientMsgId);
        if (sendMsgTime != null) {
            imGroupMsgEntity.setTimeStamp(sendMsgTime);
            imGroupMsgEntity.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", sendMsgTime * 1000));
        } else {
            imGroupMsgEntity.setTimeStamp(DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
            imGroupMsgEntity.setMsgTime(DateUtils.getCurrentDateToString());
        }

        imGroupMsgEntity.setOptPlatform(optPlatform);
        imGroupMsgEntity.setGroupId(session.getGroupId());
        imGroupMsgEntity.setSenderId(fAccount.getId());
        imGroupMsgEntity.setSessionId(session.getId());
        groupMsgRepository.saveAndFlush(imGroupMsgEntity);

        log.info(">>>>>>群组消息保存成功: " + imGroupMsgEntity.getId());
    }


    /**
     * @Description: 获取im消息
     */
    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> getImMsg(IMQueryMsgReqVO reqVO) {

        String appCode = reqVO.getAppCode();
        String userId = reqVO.getUserId();
        String accountId = null;
        if(StringUtils.isNotBlank(appCode)){
            //先查询出应用
            ImApplicationEntity app = appRepository.findByAppCode(appCode);
            String appId = app.getId();
            //通过应用id和用户id找到对应的用户
            ImAccountEntity account = accountRepository.findByAppIdAndUserId(appId, userId);
            if (account == null) {
                return BaseResponse.error("账号不存在!");
            }
            accountId = account.getId();
        }
        IMQueryMsgParamsBO paramsBO = new IMQueryMsgParamsBO();
        paramsBO.setAccountId(accountId);
        Long startDate = reqVO.getStartDate();
        Long endDate = reqVO.getEndDate();
        if(startDate != null && startDate > 0){
            paramsBO.setStartDate(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", startDate * 1000));
        }
        if(endDate != null && endDate > 0){
            paramsBO.setEndDate(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", endDate * 1000));
        }
        paramsBO.setPage(reqVO.getPage());
        paramsBO.setPageSize(reqVO.getPageSize());
        //查询会话
        List<ImSessionEntity> imSessions = null;
        if(Objects.nonNull(reqVO.getSessionId())){
            imSessions = sessionRepository.findBatchNewSession(reqVO.getSessionId(), reqVO.getBusinessCode());
        }else{
            imSessions = sessionRepository.findBatchSession(reqVO.getAppointmentId(), reqVO.getBusinessCode());
        }

        if(imSessions.isEmpty()){
            return BaseResponse.error("会话不存在!");
        }

        int sessSize = imSessions.size();
        StringBuilder sesIdsBuilder = new StringBuilder();
        for(int i = 1; i <= sessSize; i++){
            sesIdsBuilder.append("'").append(imSessions.get(i-1).getId()).append("'");
            if(sessSize != i){
                sesIdsBuilder.append(",");
            }
        }
        paramsBO.setSessionIds(sesIdsBuilder.toString());

        //排序方向只允许 ASC/DESC
        String sortOrder = reqVO.getSortOrder();
        if(StringUtils.isBlank(sortOrder) || !("ASC".equalsIgnoreCase(sortOrder) || "DESC".equalsIgnoreCase(sortOrder))){
            paramsBO.setSortOrder("DESC");
        }else{
            paramsBO.setSortOrder(sortOrder);
        }
        String msgType = reqVO.getMsgType();

        List<IMSingleMsgResultBO> querySingleMsg = new ArrayList<>();
        if ("1".equals(msgType)) {
            querySingleMsg = imMsgDao.querySingleMsg(paramsBO);
        } else if ("0".equals(msgType)) {
            querySingleMsg = imMsgDao.queryGroupMsg(paramsBO);
        } else {
            log.error("未知的消息类型:{}", msgType);
        }
        return BaseResponse.success(convertSigleMsg(querySingleMsg));
    }

    /**
     * 转换消息结果集
     */
    private List<IMSingleMsgResultVO> convertSigleMsg(List<IMSingleMsgResultBO> msgList){
        List<IMSingleMsgResultVO> resultVOs = new ArrayList<>();
        msgList.stream().forEach(msg ->{
            IMSingleMsgResultVO resultVO = new IMSingleMsgResultVO();

            resultVO.setAppointmentId(msg.getAppointmentId());
            resultVO.setFromNick(msg.getSendFromNick());
            resultVO.setGroupId(msg.getGroupId());
            resultVO.setReceiver(msg.getReceSdkAccount());
            resultVO.setSender(msg.getSendSdkAccount());
            resultVO.setSendTime(msg.getMsgTime());
            resultVO.setThirdSdkAccount(msg.getSendSdkAccount());
            resultVO.setTimeStamp(Long.parseLong(msg.getTimeStamp()));
            resultVO.setBusinessCode(msg.getBusinessCode());

            String msgType = msg.getMsgType();
            String msgContent = msg.getMsgContent();
            if("TIMTextElem".equals(msgType)){
                resultVO.setMsgType("TEXT");
                try {
                    resultVO.setMsgContent(EmojiConvertUtil.emojiRecovery(msgContent));
                }catch (UnsupportedEncodingException e){
                    log.error("获取单聊消息转换EMOJI时异常:{}",msgContent);
                }
            }else if("TIMSoundElem".equals(msgType)){
                resultVO.setMsgType("SOUND");
                resultVO.setFileUrl(msgContent);
                resultVO.setMsgContent(msgContent);
                resultVO.setDuration(Integer.parseInt(msg.getDuration()));
            }else if("TIMImageElem".equals(msgType)){
                resultVO.setMsgType("PICTURE");
                resultVO.setFileUrl(msgContent);
                resultVO.setMsgContent(msgContent);
            }else{
                resultVO.setMsgType(msg.getMsgType());
                resultVO.setMsgContent(msgContent);
            }
            String apiMsgId = msg.getApiMsgId();
            String clientMsgId = msg.getClientMsgId();
            if(StringUtils.isNotEmpty(clientMsgId)){
                resultVO.setMsgId(clientMsgId);
            }else if(StringUtils.isNotBlank(apiMsgId)){
                JSONObject jsonObject = JSONObject.parseObject(msgContent);
                Object msgRandom = jsonObject.get("msgRandom");
                if(Objects.isNull(msgRandom)){
                    resultVO.setMsgId(apiMsgId);
                }else{
                    resultVO.setMsgId(msgRandom.toString());
                }
            }else{
                resultVO.setMsgId(msg.getId());
            }
            resultVOs.add(resultVO);
        });
        return resultVOs;
    }

    /**
     * @Description: 查询im未读消息
     */
    @Override
    public BaseResponse<List<IMSingleMsgResultVO>> queryImNoReadMsg(IMQueryNoReadMsgReqVO reqVO) {

        QueryImNoReadMsgParamsBO paramsBO = new QueryImNoReadMsgParamsBO();
        paramsBO.setAppCode(reqVO.getAppCode());
        paramsBO.setSdkAccount(reqVO.getAccount());

        Long msgTime = reqVO.getMsgTime();
        if(msgTime != null && msgTime.intValue() != 0){
            String startDate = DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", msgTime);
            paramsBO.setStartDate(startDate);
        }
        List<IMSingleMsgResultBO> msgList = imMsgDao.queryImNoReadMsg(paramsBO);
        return  BaseResponse.success(convertSigleMsg(msgList));
    }

    @Override
    public BaseResponse<Object> recallImMsg(IMRecallMsgReqVO reqVO) {
        log.info("消息撤回 接口入参:{}", JSON.toJSONString(reqVO));
        Short msgType = reqVO.getMsgType();
        String clientMsgId = reqVO.getClientMsgId();
        if (ImMsgEnum.TypeEnum.SINGLE.getValue() == msgType.shortValue()) {
            singleMsgRepository.updateSingleMessageStatus(clientMsgId, IMMsgStatus.RECALL.getValue());
        } else if (ImMsgEnum.TypeEnum.GROUP.getValue() == msgType.shortValue()) {
            groupMsgRepository.updateGroupMessageStatus(clientMsgId, IMMsgStatus.RECALL.getValue());
        } else {
            log.info("[消息撤回] 消息类型有误,msgType:{}", reqVO.getMsgType());
            return BaseResponse.error(ErrorEnum.INVALID_PARAMETER, "[消息撤回]消息类型有误");
        }
        imPushMsgService.pushRecallMsg(reqVO.getSdkAccount(),reqVO.getBusiCode(),String.valueOf(reqVO.getSessionId()),String.valueOf(reqVO.getTreatmentId()),reqVO.getClientMsgId());
        return BaseResponse.success();
    }



    private void msgProToTest(IMTencentCallBackReqVO reqVO,String pushType,String busiCode){
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode(pushType,busiCode);
        if(configEntity != null && BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())){
            String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
            log.info("消息转至测试环境IM,请求params:{}", JSON.toJSONString(reqVO));
            JSONObject object = JSONObject.parseObject(JSON.toJSONString(reqVO));
            String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);
            log.info("消息转发至测试环境IM服务器 响应={}", result);
        }
    }
}
