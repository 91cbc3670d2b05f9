package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.enums.AppCodeEnum;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.IMOnlineStatusEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.pojo.dto.CyclePushTimer;
import com.lordeza.im.pojo.dto.IMSessionRecorder;
import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;
import com.lordeza.im.pojo.entity.IMBusiPushLogEntity;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.vo.IMBusiPushRespVo;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaRespVo;
import com.lordeza.im.rabbitmq.RabbitInfo;
import com.lordeza.im.rabbitmq.RabbitProduct;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImBusiPushLogRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.RedisUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import jodd.util.StringUtil;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * @Description 业务推送
 */
@Service
public class IMBusiPushServiceImpl implements IMBusiPushService {
    @Autowired
    private ImBusiPushConfigRepository pushConfigRepository;
    /**
     * Prefix of the per-minute Redis list keys that hold IMSessionRecorder entries.
     */
    private static String SESSION_RECORDER = "IMSessionRecorder";
    /**
     * Redis list of CyclePushTimer entries, each naming one recorder bucket for circularPush to
     * scan.
     */
    private static String TIMER_NAME = "circularPush";
    String templateCode_10 = "treatment_notify";
    String templateCode_120 = "treatment_notify_overtime";
    private static final String TEMPLATE_CODE = "templateCode";
    private static final String EHOS_DOCTOR = "EHOS_DOCTOR";
    /**
     * Marker appended to the throttle value once a reminder has gone out in the current 3-minute
     * window.
     */
    private static final String NO_FIRST = "**NoFirst";
    private static final String ROUTE_KEY = ", RouteKey:";
    private static final String MQ_EXCHANGE = "推送方式:mq,Exchange:";
    private static final String UNKNOW_PUSH_TYPE = "(后台配置不正确)未知的推送类型";

    @Autowired
    private ImSessionRepository sessionRepository;
    @Autowired
    private ImAccountRepository accountRepository;
    @Autowired
    private IMMixtedFlowRepository mixtedFlowRepository;
    @Autowired
    private ImBusiPushConfigRepository imBusiPushConfigRepository;
    @Autowired
    private ImBusiPushLogRepository busiPushLogRepository;
    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private RedisUtil redisUtil;
    @Autowired
    private RabbitProduct rabbitProduct;
    @Value("${byh.domain}")
    private String byhDomain;
    private static final Logger log = LoggerFactory.getLogger(IMPushMsgServiceImpl.class);

    /**
     * 会话按业务code+就诊id查找，不带会话id
     */
    @Override
    public Boolean pushToBusiness(AppCodeEnum pushTo, PushBusiMsgTypeEnum typeEnum, String businessCode, String treatmentId,
                                  BusiPushTypeEnum busiPushTypeEnum) {
        return pushToBusiness(pushTo, typeEnum, businessCode, null, treatmentId, busiPushTypeEnum);
    }

    public Boolean pushToBusiness(AppCodeEnum pushTo, PushBusiMsgTypeEnum typeEnum, String businessCode, String sessionId, String treatmentId,
                                  BusiPushTypeEnum busiPushTypeEnum) {
        //推送消息
        if (PushBusiMsgTypeEnum.OFFLINE_MSG == typeEnum) {
            //查询当前会话信息
            ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(businessCode, treatmentId);
            if (session == null || StringUtils.isEmpty(session.getBusiNodeCode())) {
                log.info("会话不存在==businessCode={},=====treatmentId={}", businessCode, treatmentId);
                return false;
            }
            JSONObject jsonObject = new JSONObject();
            String busiURL = "";
            String result = "";
            if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(businessCode)) {
                if (AppCodeEnum.EHOS_PATIENT.equals(pushTo)) {
                    // 在线咨询给患者推送消息
                    busiURL = byhDomain.concat("/").concat(session.getBusiNodeCode()).concat("/netinquiry/inform/seekMedicalAdvice?");
                    // The literal string "null" is treated as no session id, and the treatment id
                    // is sent instead. The patient endpoint calls it admissionId, the doctor
                    // endpoint admId.
                    if (StringUtils.isNotEmpty(sessionId) && !"null".equals(sessionId)) {
                        jsonObject.put("sessionId", sessionId);
                    } else {
                        jsonObject.put("admissionId", treatmentId);
                    }
                    jsonObject.put("type", busiPushTypeEnum.getValue());

                    // Only these three push types carry a template code. Any other type goes out
                    // without one.
                    if (BusiPushTypeEnum.WX_OFFLINE_3_MIN_VAL.equals(busiPushTypeEnum)
                            || BusiPushTypeEnum.PUSH_INTERVAL_10_MIN_VAL.equals(busiPushTypeEnum)) {
                        jsonObject.put(TEMPLATE_CODE, templateCode_10);

                    } else if (BusiPushTypeEnum.PUSH_INTERVAL_120_MIN_VAL.equals(busiPushTypeEnum)) {
                        jsonObject.put(TEMPLATE_CODE, templateCode_120);
                    }
                    log.info("发起业务推送 ==》busiURL:{},参数:{}", busiURL, jsonObject.toJSONString());
                    result = RestTemplateUtils.get(busiURL, jsonObject);
                } else if (AppCodeEnum.EHOS_DOCTOR.equals(pushTo)) {
                    //在线咨询给医生推送消息
                    busiURL = byhDomain.concat("/").concat(session.getBusiNodeCode()).concat("/netinquiry/inform/doctorNoResponse");
                    if (StringUtils.isNotEmpty(sessionId) && !"null".equals(sessionId)) {
                        jsonObject.put("sessionId", sessionId);
                    } else {
                        jsonObject.put("admId", treatmentId);
                    }
                    jsonObject.put("type", busiPushTypeEnum.getValue());
                    log.info("发起业务推送 ==》busiURL:{},参数:{}", busiURL, jsonObject.toJSONString());
                    result = RestTemplateUtils.post(busiURL, jsonObject, MediaType.APPLICATION_JSON_UTF8);
                }
            } else {
                // 1.根据业务推送类型和业务code查询推送配置
                IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(busiPushTypeEnum.getValue(), businessCode);
                //不空，且推送开启才推送
                if (pushConfig == null || BusiPushStatusEnum.OFF.getValue().equals(pushConfig.getStatus())) {
                    log.info("--推送关闭--类型：{}---业务code：{}",busiPushTypeEnum.getValue(),businessCode);
                    return true;
                }

                //2, 组装推送参数
                IMBusiPushRespVo imBusiPushRespVo = new IMBusiPushRespVo();
                imBusiPushRespVo.setPushType(busiPushTypeEnum.getValue());
                imBusiPushRespVo.setSessionId(sessionId);
                imBusiPushRespVo.setTreatmentId(treatmentId);
                imBusiPushRespVo.setPushTo(pushTo);
                jsonObject = JSONObject.parseObject(JSON.toJSONString(imBusiPushRespVo));
                // URL is domain + "/" + node code + uri. For example, node "N1" and uri "/notify"
                // give "<domain>/N1/notify". The uri is expected to start with "/".
                busiURL = pushConfig.getDomain() + "/" + session.getBusiNodeCode() + pushConfig.getUri();

                if ("post".equalsIgnoreCase(pushConfig.getMethod())) {
                    log.info("发起业务推送 ==》请求方式:post , busiURL:{},参数:{}", busiURL, jsonObject.toJSONString());
                    result = RestTemplateUtils.post(busiURL, jsonObject, MediaType.APPLICATION_JSON_UTF8);
                } else if ("get".equalsIgnoreCase(pushConfig.getMethod())) {
                    log.info("发起业务推送 ==》请求方式:get , busiURL:{},参数:{}", busiURL, jsonObject.toJSONString());
                    result = RestTemplateUtils.get(busiURL, jsonObject);
                } else {
                    log.info("--------请求方式配置不正确-------");
                }
            }
            log.info("发起业务推送 ==》响应:{}", result);
            // An empty result also covers an unknown HTTP method in the config and a ZXZX target
            // that is neither patient nor doctor.
            if (StringUtils.isEmpty(result)) {
                log.info("向[{}]节点[{}]业务推送消息[{}],返回空", session.getBusiNodeCode(), businessCode, jsonObject.toJSONString());
                return false;
            }
            JSONObject object = JSONObject.parseObject(result);
            if (object != null) {
                String status = object.getString("status");
                String code = object.getString("code");
                // Success is either status "200" or code "1". Any other body, including valid JSON
                // without these fields, counts as failure. A body that is not JSON makes
                // parseObject throw.
                if (StringUtils.isNotEmpty(status) && "200".equals(status)) {
                    return true;
                } else if (StringUtils.isNotEmpty(code) && "1".equals(code)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    @Async
    @Override
    public void pushOfflineMsg(String toAccount, String businessCode, String treatmentId) {
        pushOfflineMsg(toAccount, businessCode, null, treatmentId);
    }

    @Async
    public void pushOfflineMsg(String toAccount, String businessCode, String sessionId, String treatmentId) {
        // Reminders only go to patients. Messages addressed to a doctor account are ignored here,
        // and toAccount must be non-null.
        if (toAccount.endsWith(EHOS_DOCTOR)) {
            log.info("三分钟消息规则推送,医生未回复消息，不推送，toAccount:{}", toAccount);
            return;
        }
        // Offline state is read from "<toAccount>_OFFLINE". A missing key means online, and no
        // reminder is sent.
        String statusKey = toAccount + "_" + IMOnlineStatusEnum.OFFLINE.name();
        Object offlineStatus = redisUtil.get(statusKey);
        boolean offline = IMOnlineStatusEnum.OFFLINE.name().equalsIgnoreCase((String) offlineStatus);
        log.info("用户[{}]是否离线:{}", toAccount, offline);
        if (offlineStatus != null && offline) {
            //与上一条离线消息间隔3分钟才推送
            String pushMsgKey = PushBusiMsgTypeEnum.OFFLINE_MSG.name().concat(toAccount);
            boolean hasKey = redisUtil.hasKey(pushMsgKey);
            String cacheValue = (String) redisUtil.get(pushMsgKey);
            // 发起首次消息推送
            if (hasKey && !cacheValue.contains(NO_FIRST)) {
                redisUtil.set(pushMsgKey, toAccount.concat(NO_FIRST), 180);
                pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, businessCode, sessionId, treatmentId,
                        BusiPushTypeEnum.WX_OFFLINE_3_MIN_VAL);
                log.info("用户[{}]离线，发起第一条消息提醒完成,订单号:{}", toAccount, treatmentId);
            }
            // No throttle key means no reminder in the last 180 seconds. The key is set before the
            // push, so a second message arriving meanwhile is suppressed.
            if (!hasKey) {
                log.info("用户[{}]离线,间隔三分钟，发起消息提醒,订单号:{}", toAccount, treatmentId);
                redisUtil.set(pushMsgKey, toAccount.concat(NO_FIRST), 180);
                pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, businessCode, sessionId, treatmentId,
                        BusiPushTypeEnum.WX_OFFLINE_3_MIN_VAL);
            }
        }
    }

    @Override
    public void pushOfflineMsgV2(String toAccount, String busiCode, String treatmentId) {
        pushOfflineMsgV2(toAccount, busiCode, null, treatmentId);
    }

    public void pushOfflineMsgV2(String toAccount, String busiCode, String sessionId, String treatmentId) {
        log.info("进入三分钟消息规则推送===>toAccount:{},businessCode:{},treatmentId:{}", toAccount, busiCode, treatmentId);
        if (!isPush(BusiPushTypeEnum.WX_OFFLINE_3_MIN, busiCode)) {
            log.info("--推送关闭--类型：wx_offline_3_min---业务code：" + busiCode);
            return;
        }
        if (toAccount.endsWith(EHOS_DOCTOR)) {
            log.info("三分钟消息规则推送,医生未回复消息，不推送，toAccount:{}", toAccount);
            return;
        }
        String statusKey = toAccount + "_" + IMOnlineStatusEnum.OFFLINE.name();
        Object offlineStatus = redisUtil.get(statusKey);
        boolean offline = IMOnlineStatusEnum.OFFLINE.name().equalsIgnoreCase((String) offlineStatus);
        log.info("用户[{}]是否离线:{}", toAccount, offline);
        if (offlineStatus != null && offline) {
            //与上一条离线消息间隔3分钟才推送
            String pushMsgKey = PushBusiMsgTypeEnum.OFFLINE_MSG.name().concat(toAccount);
            boolean hasKey = redisUtil.hasKey(pushMsgKey);
            String cacheValue = (String) redisUtil.get(pushMsgKey);
            log.info("用户[{}]离线,发送消息前判断，是否正在三分钟倒计时:{},是否是第一条推送:{}", toAccount, hasKey, cacheValue);
            // 发起首次消息推送
            if (hasKey && !cacheValue.contains(NO_FIRST)) {
                redisUtil.set(pushMsgKey, toAccount.concat(NO_FIRST), 180);
                log.info("用户[{}]离线，进入发起第一条消息提醒,订单号:{}", toAccount, treatmentId);
                pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, busiCode, sessionId, treatmentId,
                        BusiPushTypeEnum.WX_OFFLINE_3_MIN);
                log.info("用户[{}]离线，发起第一条消息提醒完成,订单号:{}", toAccount, treatmentId);
            }
            if (!hasKey) {
                log.info("用户[{}]离线,间隔三分钟，发起消息提醒,订单号:{}", toAccount, treatmentId);
                redisUtil.set(pushMsgKey, toAccount.concat(NO_FIRST), 180);
                pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, busiCode, sessionId, treatmentId,
                        BusiPushTypeEnum.WX_OFFLINE_3_MIN);
            }
        }
    }

    /**
     * Only an existing config with status ON enables pushing; a missing config counts as off.
     * pushToBusiness instead treats a missing config as skipped but successful.
     */
    private Boolean isPush(BusiPushTypeEnum pushTypeEnum, String busiCode) {
        IMBusiPushConfigEntity imBusiPushConfigEntity = pushConfigRepository.findByPushTypeAndBusiCode(pushTypeEnum.getValue(), busiCode);
        if (imBusiPushConfigEntity != null && BusiPushStatusEnum.ON.getValue().equals(imBusiPushConfigEntity.getStatus())) {
            return true;
        } else {
            return false;
        }
    }

    /*
    间隔10分钟、120分钟消息推送
     **/

    @Async
    @Override
    public void sessionRecorder(String fromAccount, String toAccount, String businessCode, String treatmentId, Long msgTime) {
        sessionRecorder(fromAccount, toAccount, businessCode, null, treatmentId, msgTime);
    }

    @Async
    public synchronized void sessionRecorder(String fromAccount, String toAccount, String businessCode, String sessionId, String treatmentId, Long msgTime) {
        log.info("缓存会话记录者==sessionRecorder" + sessionId + "/" + treatmentId + "/" + fromAccount + "/" + toAccount + "/" + msgTime);

        // Index range 0..-1 reads the whole list.
        List<Object> timerList = redisUtil.lGet(IMBusiPushServiceImpl.TIMER_NAME, 0, -1);
        log.info("sessionRecorder===总容量={}", timerList.size());
        boolean isInsert = true;
        List<IMSessionRecorder> IMrecorderList = null;
        for (Object object : timerList) {
            List<IMSessionRecorder> frushRecorderList = new ArrayList<>();
            CyclePushTimer cyclePushTimer = JSONObject.parseObject(JSON.toJSONString(object), CyclePushTimer.class);
            if (cyclePushTimer == null || StringUtils.isEmpty(cyclePushTimer.getTimerName())) {
                continue;
            }
            String recorderKey = cyclePushTimer.getTimerName();
            List<Object> recorderList = redisUtil.lGet(recorderKey, 0, -1);
            String recorderListArr = JSON.toJSONString(recorderList);
            // A list stored as one element that is itself a list serialises as "[[...]]".
            // Stripping the outer brackets lets it parse as a flat recorder array. Example:
            // "[[{r1},{r2}]]" becomes "[{r1},{r2}]".
            if (recorderListArr.startsWith("[[") && recorderListArr.endsWith("]]")) {
                //截取首尾，再转字符串
                String substring = recorderListArr.substring(1, recorderListArr.length() - 1);
                log.info("sessionRecorder=记录容器字符串截取[[]]=" + substring);
                IMrecorderList = JSON.parseArray(substring, IMSessionRecorder.class);
            } else {
                IMrecorderList = JSON.parseArray(recorderListArr, IMSessionRecorder.class);
            }
            if (IMrecorderList == null || IMrecorderList.isEmpty()) {
                continue;
            }
            //清空容器，重新加入
            redisUtil.del(recorderKey);
            //重新刷新容器
            for (IMSessionRecorder imRecorder : IMrecorderList) {
                // 不为空-救治号、会话一致
                if (!"null".equals(treatmentId) && treatmentId.equals(imRecorder.getTreatmentId())
                        || (!"null".equals(sessionId) && sessionId != null && sessionId.equals(imRecorder.getSessionId()))) {
                    // A match in any bucket suppresses creating a new record. Every matching
                    // record in every bucket is updated, not just the first.
                    isInsert = false;
                    // 更新最后消息时间
                    imRecorder.setLastMsgTime(msgTime);
                    // Only the sender's direction gets its per-direction time updated; lastMsgTime
                    // is updated either way.
                    if (fromAccount.endsWith(IMBusiPushServiceImpl.EHOS_DOCTOR)) {
                        imRecorder.setDoctorToPatientLastMsgTime(msgTime);
                    } else if (fromAccount.endsWith("EHOS_PATIENT")) {
                        imRecorder.setPatientToDoctorLastMsgTime(msgTime);
                    }
                }
                //重新加入容器
                frushRecorderList.add(imRecorder);
                redisUtil.lSet(recorderKey, imRecorder, 60 * 60 * 48);
            }
            redisUtil.lGetListSize(recorderKey);
        }
        if (isInsert) {
            log.info("进入新增记录");
            // 不存在容器中 --》新会话、救治号
            // 确定记录容器key
            String imSessionRecorderCreateTime = DateUtils.getCurrentDateTimeToMinuteString();
            // Bucket keys are SESSION_RECORDER + "_" + the current minute from DateUtils.
            // Conversations first seen in the same minute share one bucket.
            String newRecorderKey = SESSION_RECORDER.concat("_").concat(imSessionRecorderCreateTime);
            boolean isNewRecorderKey = true;
            for (Object object : timerList) {
                CyclePushTimer cyclePushTimer = JSONObject.parseObject(JSON.toJSONString(object), CyclePushTimer.class);
                if (cyclePushTimer == null || StringUtils.isEmpty(cyclePushTimer.getTimerName())) {
                    continue;
                }
                String recorderKey = cyclePushTimer.getTimerName();
                if (recorderKey.equals(newRecorderKey)) {
                    //不新增容器
                    isNewRecorderKey = false;
                    log.info("recorderKey={}容器已存在，不新增容器newRecorderKey={}", recorderKey, newRecorderKey);
                }
            }
            // 创建记录者，放入 newRecorderKey 容器
            IMSessionRecorder addRecorder = addrecorder(fromAccount, toAccount, businessCode, sessionId, treatmentId, msgTime, imSessionRecorderCreateTime);

            log.info("当前分钟下，保存的新会话记录,缓存会话记录者==sessionRecorder:{}", JSON.toJSONString(addRecorder));
            // The record is written before the bucket is registered on the timer, so the first
            // timer pass over this bucket already sees it.
            redisUtil.lSet(newRecorderKey, addRecorder, 60 * 60 * 48);
            // The timer gets one entry per bucket. A second new session in the same minute only
            // appends to the existing bucket.
            if (isNewRecorderKey) {//不存在容器时，才添加容器
                // 把容器加入循环定时器(TimerName->newRecorderKey)
                addRecorderToTimer(imSessionRecorderCreateTime);
            }
            long recorderCount = redisUtil.lGetListSize(newRecorderKey);
            log.info("newRecorderKey={},记录数:{}", newRecorderKey, recorderCount);
        }
    }


    @Override
    public synchronized String circularPush() {
        List<Object> timerList = redisUtil.lGet(IMBusiPushServiceImpl.TIMER_NAME, 0, -1);
        log.info("----------------------定时器-----------------==总容量={}", timerList.size());
        // The timer list is deleted before the buckets are walked. A bucket is re-registered at
        // the end only if some record in it is still pending, so buckets that are empty or
        // finished disappear from the schedule.
        redisUtil.del(IMBusiPushServiceImpl.TIMER_NAME);
        List<IMSessionRecorder> list = null;
        for (Object object : timerList) {
            List<IMSessionRecorder> frushRecorderList = new ArrayList<>();
            CyclePushTimer cyclePushTimer = JSONObject.parseObject(JSON.toJSONString(object), CyclePushTimer.class);
            if (cyclePushTimer == null || StringUtils.isEmpty(cyclePushTimer.getTimerName())) {
                continue;
            }
            String recorderKey = cyclePushTimer.getTimerName();
            List<Object> recorderList = redisUtil.lGet(recorderKey, 0, -1);
            String recorderListArr = JSON.toJSONString(recorderList);
            // Same unwrapping of a nested "[[...]]" list as in sessionRecorder.
            if (recorderListArr.startsWith("[[") && recorderListArr.endsWith("]]")) {
                //截取首尾，再转字符串
                String substring = recorderListArr.substring(1, recorderListArr.length() - 1);
                log.info("====不应该看到这行日志====" + "字符串截取[[]]========" + substring);
                list = JSON.parseArray(substring, IMSessionRecorder.class);
            } else {
                list = JSON.parseArray(recorderListArr, IMSessionRecorder.class);
            }
            // An empty bucket is skipped. Because the timer list was already deleted, the bucket
            // is not re-registered.
            if (CollectionUtils.isEmpty(recorderList) || recorderList.isEmpty()) {
                log.info("容器为空==》sessionRecorder==recorderKey:{}==记录容器容量={},容器recorderList={}", recorderKey, "0", recorderListArr);
                continue;
            }
            //清空容器，重新加入
            redisUtil.del(recorderKey);
            //重新刷新容器
            for (IMSessionRecorder imRecorder : list) {
                long doctorToPatientLastMsgTime = imRecorder.getDoctorToPatientLastMsgTime();
                long patientToDoctorLastMsgTime = imRecorder.getPatientToDoctorLastMsgTime();
                // Times are compared in seconds, so msgTime and the stored message times are
                // expected in epoch seconds, not milliseconds.
                long currentSecond = System.currentTimeMillis() / 1000;
                long pushTime = imRecorder.getLastPushTime();
                int toDoctorPushInterval = imRecorder.getToDoctorPushInterval();
                int toPatientPushInterval = imRecorder.getToPatientPushInterval();
                // Records stay in the bucket until push120Minutes reports that both sides have
                // reached interval 110. Interval 0 means nothing has been sent yet, 10 means the
                // 10-minute reminder was sent, and 110 means the 120-minute reminder was sent.
                // Each reminder is gated on the interval for its recipient only.
                if (patientToDoctorLastMsgTime != 0 && doctorToPatientLastMsgTime != 0) {
                    //双方都发过消息
                    if (doctorToPatientLastMsgTime > patientToDoctorLastMsgTime) {
                        //消息接收者是患者
                        //消息时间间隔  --》医生发送之后时间间隔
                        long docMsgTimeLen = (currentSecond - doctorToPatientLastMsgTime);
                        if (toPatientPushInterval == 0 && docMsgTimeLen >= 10 * 60) {
                            // 超过10分钟，推送提醒
                            push10Minutes(AppCodeEnum.EHOS_PATIENT, frushRecorderList, imRecorder, currentSecond);
                        } else if (toPatientPushInterval == 10 && docMsgTimeLen >= 120 * 60) {
                            // 超过120分钟，推送提醒；双方都已推送则删除记录
                            Boolean finished = push120Minutes(AppCodeEnum.EHOS_PATIENT, frushRecorderList, imRecorder, currentSecond);
                            if (finished) {
                                continue;
                            }
                        } else {
                            //暂不满足时间，加记录
                            frushRecorderList.add(imRecorder);
                        }
                    } else {  // 消息接收者是医生
                        long patMsgTimeLen = (currentSecond - patientToDoctorLastMsgTime);
                        if (toDoctorPushInterval == 0 && patMsgTimeLen >= 10 * 60) {
                            // 超过10分钟，推送提醒
                            push10Minutes(AppCodeEnum.EHOS_DOCTOR, frushRecorderList, imRecorder, currentSecond);
                        } else if (toDoctorPushInterval == 10 && patMsgTimeLen >= 120 * 60) {
                            // 超过120分钟，推送提醒；双方都已推送则删除记录
                            Boolean finished = push120Minutes(AppCodeEnum.EHOS_DOCTOR, frushRecorderList, imRecorder, currentSecond);
                            // A finished record skips the write-back below and is dropped from the
                            // bucket.
                            if (finished) {
                                continue;
                            }
                        } else {
                            //暂不满足时间，加记录
                            frushRecorderList.add(imRecorder);
                        }
                    }

                } else {
                    //单边
                    long firstMsgTime = imRecorder.getFirstMsgTime();
                    long docMsgTimeLength = (currentSecond - firstMsgTime);
                    //医生发送消息
                    if (doctorToPatientLastMsgTime != 0) {
                        if (toPatientPushInterval == 0 && docMsgTimeLength > 10 * 60) {
                            //10分钟
                            push10Minutes(AppCodeEnum.EHOS_PATIENT, frushRecorderList, imRecorder, currentSecond);
                        } else if (toPatientPushInterval == 10 && docMsgTimeLength >= 120 * 60) {
                            //120分钟
                            Boolean finished = push120Minutes(AppCodeEnum.EHOS_PATIENT, frushRecorderList, imRecorder, currentSecond);
                            if (finished) {
                                continue;
                            }
                        } else {
                            //暂不满足时间，加记录
                            frushRecorderList.add(imRecorder);
                        }
                        //患者发送消息
                    } else if (patientToDoctorLastMsgTime != 0) {
                        long patMsgTimeLength = (currentSecond - firstMsgTime);
                        if (toDoctorPushInterval == 0 && patMsgTimeLength > 10 * 60) {
                            //10分钟
                            push10Minutes(AppCodeEnum.EHOS_DOCTOR, frushRecorderList, imRecorder, currentSecond);
                        } else if (toDoctorPushInterval == 10 && patMsgTimeLength >= 120 * 60) {
                            //120分钟
                            Boolean finished = push120Minutes(AppCodeEnum.EHOS_DOCTOR, frushRecorderList, imRecorder, currentSecond);
                            if (finished) {
                                continue;
                            }
                        } else {
                            //暂不满足时间，加记录
                            frushRecorderList.add(imRecorder);
                        }
                    }
                }
                // 刷新时间
                redisUtil.lSet(recorderKey, imRecorder, 60 * 60 * 48);
            }
            // This is what keeps a bucket on the timer for the next run. If nothing was added to
            // frushRecorderList, the bucket's records may still exist in Redis, but circularPush
            // will not visit them again.
            if (!frushRecorderList.isEmpty()) {
                //添加容器到timer, 重新刷新定时器容器
                CyclePushTimer timer = new CyclePushTimer();
                timer.setTimerName(recorderKey);
                redisUtil.lSet(TIMER_NAME, timer);
            }
        }
        long newTimerListSize = redisUtil.lGetListSize(TIMER_NAME);
        log.info("推送完毕, 刷新定时器容器,刷新前:{}, 刷新后frushTimerList:{}", timerList.size(), newTimerListSize);
        return "推送完毕,定时容器执行前容量=" + timerList.size() + ",执行后容量=" + newTimerListSize;
    }

    public IMSessionRecorder addrecorder(String fromAccount, String toAccount, String businessCode, String sessionId, String treatmentId,
                                         Long msgTime, String imSessionRecorderCreateTime) {
        IMSessionRecorder recorder = new IMSessionRecorder();
        // The sender's account suffix decides which side is doctor and which is patient. It also
        // decides which last-message time starts the clock. An account with neither suffix yields
        // a recorder with no fields set.
        if (fromAccount.endsWith(EHOS_DOCTOR)) {
            recorder.setBusiCode(businessCode);
            recorder.setSessionId(sessionId);
            recorder.setTreatmentId(treatmentId);
            recorder.setDoctor(fromAccount);
            recorder.setPatient(toAccount);
            recorder.setFirstMsgTime(msgTime);
            recorder.setLastMsgTime(msgTime);
            if (imSessionRecorderCreateTime != null) {
                recorder.setImSessionRecorderCreateTime(imSessionRecorderCreateTime);
            }
            recorder.setDoctorToPatientLastMsgTime(msgTime);
        } else if (fromAccount.endsWith("EHOS_PATIENT")) {
            recorder.setBusiCode(businessCode);
            recorder.setSessionId(sessionId);
            recorder.setTreatmentId(treatmentId);
            recorder.setDoctor(toAccount);
            recorder.setPatient(fromAccount);
            recorder.setFirstMsgTime(msgTime);
            recorder.setLastMsgTime(msgTime);
            if (imSessionRecorderCreateTime != null) {
                recorder.setImSessionRecorderCreateTime(imSessionRecorderCreateTime);
            }
            recorder.setPatientToDoctorLastMsgTime(msgTime);
        }
        return recorder;
    }

    public void addRecorderToTimer(String imSessionRecorderCreateTime) {
        log.info("添加会话记录者到循环定时器容器中 TimerName={}", IMBusiPushServiceImpl.SESSION_RECORDER.concat("_").concat(imSessionRecorderCreateTime));
        //添加容器到timer
        CyclePushTimer cyclePushTimer = new CyclePushTimer();
        cyclePushTimer.setTimerName(IMBusiPushServiceImpl.SESSION_RECORDER.concat("_").concat(imSessionRecorderCreateTime));
        redisUtil.lSet(IMBusiPushServiceImpl.TIMER_NAME, cyclePushTimer);
    }

    private void push10Minutes(AppCodeEnum pushTo, List<IMSessionRecorder> frushRecorderList, IMSessionRecorder imRecorder, Long currentSecond) {
        log.info("进入10分钟推送");
        try {
            BusiPushTypeEnum pushTypeEnum = BusiPushTypeEnum.MSG_INTERVAL_10_MIN;
            // ZXZX conversations use the _VAL push types, which pushToBusiness maps to a template
            // code. Other business codes go through the configured URL path.
            if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(imRecorder.getBusiCode())) {
                pushTypeEnum = BusiPushTypeEnum.PUSH_INTERVAL_10_MIN_VAL;
            }
            Boolean pushed = pushToBusiness(pushTo, PushBusiMsgTypeEnum.OFFLINE_MSG, imRecorder.getBusiCode(), imRecorder.getSessionId(),
                    imRecorder.getTreatmentId(), pushTypeEnum);
            // The interval only advances on success. On failure the record still has interval 0
            // and the 10-minute reminder is tried again on the next run.
            if (pushed) {
                if (AppCodeEnum.EHOS_DOCTOR.equals(pushTo)) {
                    imRecorder.setToDoctorPushInterval(10);
                } else if (AppCodeEnum.EHOS_PATIENT.equals(pushTo)) {
                    imRecorder.setToPatientPushInterval(10);
                }
                imRecorder.setPushInterval(10);
                imRecorder.setLastPushTime(currentSecond);
            }
            log.info("10分钟-->给患者推消息 推送结果:{}", pushed);
        } catch (Exception e) {
            log.info("10分钟推送失败" + e.getMessage() + "====:" + e.getCause());
        }
        // The record is always kept for the next run, whether the push succeeded, failed or threw.
        frushRecorderList.add(imRecorder);
    }

   /**
    * Returns true only when this push succeeds and both directions are now at 110. The caller then
    * skips the write-back, which removes the record from Redis. In every other case the record is
    * kept, including on failure or exception, so it is retried on the next run.
    */
   private Boolean push120Minutes(AppCodeEnum pushTo, List<IMSessionRecorder> frushRecorderList, IMSessionRecorder imRecorder, Long currentSecond) {
        log.info("进入120分钟推送");
        try {
            BusiPushTypeEnum pushTypeEnum = BusiPushTypeEnum.MSG_INTERVAL_120_MIN;
            if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(imRecorder.getBusiCode())) {
                pushTypeEnum = BusiPushTypeEnum.PUSH_INTERVAL_120_MIN_VAL;
            }
            Boolean pushed = pushToBusiness(pushTo, PushBusiMsgTypeEnum.OFFLINE_MSG, imRecorder.getBusiCode(), imRecorder.getSessionId(),
                    imRecorder.getTreatmentId(),
                    pushTypeEnum);
            if (pushed) {
                if (AppCodeEnum.EHOS_DOCTOR.equals(pushTo)) {
                    // 110 marks the 120-minute reminder as sent for this recipient. circularPush
                    // only acts on 0 and 10, so no further reminder goes to this side.
                    imRecorder.setToDoctorPushInterval(110);
                } else if (AppCodeEnum.EHOS_PATIENT.equals(pushTo)) {
                    imRecorder.setToPatientPushInterval(110);
                }

                imRecorder.setPushInterval(110);
                imRecorder.setLastPushTime(currentSecond);
                if (imRecorder.getToDoctorPushInterval() == 110 && imRecorder.getToPatientPushInterval() == 110) {
                    return true;
                } else {
                    frushRecorderList.add(imRecorder);
                }
            } else {
                log.info("120分钟-->给患者推消息 推送失败，加入缓存记录中，下一次在推送");
                frushRecorderList.add(imRecorder);
            }
        } catch (Exception e) {
            // The record is kept so the 120-minute push is retried on the next run.
            log.info("10分钟推送失败getMessage=" + e.getMessage() + "===getCause=" + e.getCause());
            frushRecorderList.add(imRecorder);
        }
        return false;
    }


    @Async
    @Override
    public void mediaProcessPushToBusiness(ImMediaProcessEntity mediaProcessEntity, BusiPushTypeEnum pushType) {
        //查询IM配置的推送方式，进行不同的推送（httpClient ，mq等）
        log.info("mediaProcessPushToBusiness里面接收到的ImMediaProcessEntity参数{}", JSON.toJSONString(mediaProcessEntity));
        log.info("mediaProcessPushToBusiness里面接收到的pushType参数{}", pushType);
        String fileId = mediaProcessEntity.getFileId();
        List<IMMixtedFlowEntity> imMixtedFlowEntities = mixtedFlowRepository.selectByFileId(fileId);
        if (imMixtedFlowEntities == null || imMixtedFlowEntities.isEmpty()) {
            log.info("---视频推送--IMMixtedFlowEntity为空，fileId:" + fileId);
            return;
        }
        // Only the first mixed-flow row for the file is used to find the session.
        Optional<ImSessionEntity> optional = sessionRepository.findById(imMixtedFlowEntities.get(0).getSessionId());
        if (!optional.isPresent()) {
            log.info("---视频推送--ImSessionEntity为空，fileId:" + imMixtedFlowEntities.get(0).getSessionId());
            return;
        }
        ImSessionEntity sessionEntity = optional.get();
        // If the session's business code has no config, the YCHZ config is used. A YCHZ config for
        // this push type must exist, otherwise pushConfig is null below.
        IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), sessionEntity.getBusiCode());
        if (null == pushConfig) {
            log.info("---视频推送--IMBusiPushConfigEntity为空，pushType:{},BusiCode:{}",
                    pushType.getValue(), sessionEntity.getBusiCode());
            //推送配置为空，则使用默认配置。
            pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), BusiCodeEnum.YCHZ.getBusiCodeEnumValue());
        }
        IMBusiPushRespVo respVo = new IMBusiPushRespVo();
        BeanUtils.copyProperties(mediaProcessEntity, respVo);
        //推送类型
        respVo.setPushType(pushType.getValue());
        respVo.setSessionId(sessionEntity.getId());
        respVo.setTreatmentId(sessionEntity.getTreatmentId());
        JSONObject params = JSONObject.parseObject(JSON.toJSONString(respVo));
        IMBusiPushLogEntity pushLog = new IMBusiPushLogEntity();
        // The mq path sends the message directly and writes a push log with no response. The http
        // path makes no call here; it hands the URL, method and payload to rabbitProduct.pushA,
        // and no push log is written.
        if ("mq".equalsIgnoreCase(pushConfig.getEnableType())) {
            //mq
            rabbitTemplate.convertAndSend(pushConfig.getExchange(), pushConfig.getRouteKey(), JSON.toJSONString(respVo));
            pushLog.setUrl(MQ_EXCHANGE + pushConfig.getExchange() + ROUTE_KEY + pushConfig.getRouteKey());
            //业务服务返回值
            pushLog.setResponseResult(null);
            log.info("mediaProcessPushToBusiness推送---mq--Exchange:{},RouteKey:{}", pushConfig.getExchange(), pushConfig.getRouteKey());
            pushLog.setRequestParams(JSON.toJSONString(respVo));
            pushLog.setCreateDateTime(new Date());
            busiPushLogRepository.save(pushLog);
        } else if ("http".equalsIgnoreCase(pushConfig.getEnableType())) {
            // http方式
            if (null == sessionEntity.getBusiNodeCode()) {
                // The http URL needs the session's node code. Without it nothing is sent, and
                // nothing is logged.
                return;
            }
            String pushUrl = pushConfig.getDomain() + "/" + sessionEntity.getBusiNodeCode() + pushConfig.getUri();
            RabbitInfo rabbitInfo = new RabbitInfo();
            if (StringUtil.isEmpty(pushUrl)) {
                log.info("====业务服务回调地址为空，本次操作无回调====");
                return;
            }
            log.info("回调业务服务数据丢给rabbitmq执行");
            rabbitInfo.setUrl(pushUrl);
            rabbitInfo.setType(pushConfig.getMethod());
            rabbitInfo.setNotifyReqVo(params.toString());
            rabbitProduct.pushA(rabbitInfo);
        } else {
            log.info(UNKNOW_PUSH_TYPE + pushConfig.getEnableType());
        }
    }

    @Async
    @Override
    public void editMediaCompletePushToBusiness(IMEditMediaRespVo vo, BusiPushTypeEnum pushType) {
        IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), vo.getBusiCode());
        if (null == pushConfig) {
            log.info("---视频编辑完成推送--IMBusiPushConfigEntity为空，pushType:{},BusiCode:{}",
                    pushType.getValue(), vo.getBusiCode());
            return;
        }
        IMBusiPushLogEntity pushLog = new IMBusiPushLogEntity();
        if ("mq".equalsIgnoreCase(pushConfig.getEnableType())) {
            //mq
            rabbitTemplate.convertAndSend(pushConfig.getExchange(), pushConfig.getRouteKey(), JSON.toJSONString(vo));
            pushLog.setUrl(MQ_EXCHANGE + pushConfig.getExchange() + ROUTE_KEY + pushConfig.getRouteKey());
            pushLog.setRequestParams(JSON.toJSONString(vo));
            pushLog.setCreateDateTime(new Date());
            busiPushLogRepository.save(pushLog);

        } else if ("http".equalsIgnoreCase(pushConfig.getEnableType())) {
            // http方式
            // The edit-complete callback uses the fixed segment "/cloud" instead of the session's
            // node code. A missing config ends the push with no fallback.
            String pushUrl = pushConfig.getDomain() + "/cloud" + pushConfig.getUri();
            RabbitInfo rabbitInfo = new RabbitInfo();
            if (StringUtil.isEmpty(pushUrl)) {
                log.info("====业务服务回调地址为空，本次操作无回调====");
                return;
            }
            log.info("回调业务服务数据丢给rabbitmq执行");
            rabbitInfo.setUrl(pushUrl);
            rabbitInfo.setType(pushConfig.getMethod());
            rabbitInfo.setNotifyReqVo(JSON.toJSONString(vo));
            rabbitProduct.pushA(rabbitInfo);
        } else {
            log.info(UNKNOW_PUSH_TYPE + pushConfig.getEnableType());
        }
    }

    @Override
    public void mediaProcessPushToBusinessNew(ImMediaProcessEntity mediaProcessEntity, BusiPushTypeEnum pushType, boolean flag) {
        //查询IM配置的推送方式，进行不同的推送（httpClient ，mq等）
        log.info("mediaProcessPushToBusiness里面接收到的ImMediaProcessEntity参数{}", JSON.toJSONString(mediaProcessEntity));
        log.info("mediaProcessPushToBusiness里面接收到的pushType参数{}", pushType);
        String fileId = mediaProcessEntity.getFileId();
        List<IMMixtedFlowEntity> imMixtedFlowEntities = mixtedFlowRepository.selectByFileId(fileId);
        if (imMixtedFlowEntities == null || imMixtedFlowEntities.isEmpty()) {
            log.info("---视频推送--IMMixtedFlowEntity为空，fileId:" + fileId);
            return;
        }
        Optional<ImSessionEntity> optional = sessionRepository.findById(imMixtedFlowEntities.get(0).getSessionId());
        if (!optional.isPresent()) {
            log.info("---视频推送--ImSessionEntity为空，fileId:" + imMixtedFlowEntities.get(0).getSessionId());
            return;
        }
        ImSessionEntity sessionEntity = optional.get();
        IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), sessionEntity.getBusiCode());
        if (null == pushConfig) {
            log.info("---视频推送--IMBusiPushConfigEntity为空，pushType:{},BusiCode:{}",
                    pushType.getValue(), sessionEntity.getBusiCode());
            //推送配置为空，则使用默认配置。
            pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), BusiCodeEnum.YCHZ.getBusiCodeEnumValue());
        }
        IMBusiPushRespVo respVo = new IMBusiPushRespVo();
        BeanUtils.copyProperties(mediaProcessEntity, respVo);
        //推送类型
        respVo.setPushType(pushType.getValue());
        respVo.setSessionId(sessionEntity.getId());
        respVo.setTreatmentId(sessionEntity.getTreatmentId());
        JSONObject params = JSONObject.parseObject(JSON.toJSONString(respVo));
        // flag 判断是否是拼接视频
        if (flag) {
            // 1： 拼接视频
            params.put("isMix", "mixed");
        } else {
            // 2:非拼接视频
            params.put("isMix", "noMixed");
        }
        IMBusiPushLogEntity pushLog = new IMBusiPushLogEntity();
        if ("mq".equalsIgnoreCase(pushConfig.getEnableType())) {
            //mq
            rabbitTemplate.convertAndSend(pushConfig.getExchange(), pushConfig.getRouteKey(), params.toJSONString());
            pushLog.setUrl(MQ_EXCHANGE + pushConfig.getExchange() + ROUTE_KEY + pushConfig.getRouteKey());
            //业务服务返回值
            pushLog.setResponseResult(null);
            log.info("mediaProcessPushToBusiness推送---mq--Exchange:{},RouteKey:{}", pushConfig.getExchange(), pushConfig.getRouteKey());
            pushLog.setRequestParams(params.toJSONString());
            pushLog.setCreateDateTime(new Date());
            busiPushLogRepository.save(pushLog);
        } else if ("http".equalsIgnoreCase(pushConfig.getEnableType())) {
            // http方式
            if (null == sessionEntity.getBusiNodeCode()) {
                return;
            }
            String pushUrl = pushConfig.getDomain() + "/" + sessionEntity.getBusiNodeCode() + pushConfig.getUri();
            RabbitInfo rabbitInfo = new RabbitInfo();
            if (StringUtil.isEmpty(pushUrl)) {
                log.info("====业务服务回调地址为空，本次操作无回调====");
                return;
            }
            log.info("回调业务服务数据丢给rabbitmq执行");
            rabbitInfo.setUrl(pushUrl);
            rabbitInfo.setType(pushConfig.getMethod());
            rabbitInfo.setNotifyReqVo(params.toString());
            rabbitProduct.pushA(rabbitInfo);
        } else {
            log.info(UNKNOW_PUSH_TYPE + pushConfig.getEnableType());
        }
    }

    @Override
    public void audioProcessPushToBusinessNew(ImMediaProcessEntity mediaProcessEntity, BusiPushTypeEnum pushType, boolean flag) {
        //查询IM配置的推送方式，进行不同的推送（httpClient ，mq等）
        log.info("audioProcessPushToBusinessNew里面接收到的ImMediaProcessEntity参数{}", JSON.toJSONString(mediaProcessEntity));
        log.info("audioProcessPushToBusinessNew里面接收到的pushType参数{}", pushType);
        String fileId = mediaProcessEntity.getFileId();
        List<IMMixtedFlowEntity> imMixtedFlowEntities = mixtedFlowRepository.selectByFileId(fileId);
        if (imMixtedFlowEntities == null || imMixtedFlowEntities.isEmpty()) {
            log.info("---音频推送--IMMixtedFlowEntity为空，fileId:" + fileId);
            return;
        }
        Optional<ImSessionEntity> optional = sessionRepository.findById(imMixtedFlowEntities.get(0).getSessionId());
        if (!optional.isPresent()) {
            log.info("---音频推送--ImSessionEntity为空，fileId:" + imMixtedFlowEntities.get(0).getSessionId());
            return;
        }
        ImSessionEntity sessionEntity = optional.get();
        // Audio has no YCHZ fallback; a missing config ends the push. Only the http type is
        // handled, and an mq config is logged as unknown.
        IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), sessionEntity.getBusiCode());
        if (null == pushConfig) {
            return;
        }
        IMBusiPushRespVo respVo = new IMBusiPushRespVo();
        BeanUtils.copyProperties(mediaProcessEntity, respVo);
        //推送类型
        respVo.setPushType(pushType.getValue());
        respVo.setSessionId(sessionEntity.getId());
        respVo.setTreatmentId(sessionEntity.getTreatmentId());
        JSONObject params = JSONObject.parseObject(JSON.toJSONString(respVo));
        if (flag) {
            // 1： 拼接音频
            params.put("isMix", "mixed");
        } else {
            // 2:非拼接音频
            params.put("isMix", "noMixed");
        }
        if ("http".equalsIgnoreCase(pushConfig.getEnableType())) {
            // http方式
            if (null == sessionEntity.getBusiNodeCode()) {
                return;
            }
            String pushUrl = pushConfig.getDomain() + "/" + sessionEntity.getBusiNodeCode() + pushConfig.getUri();
            RabbitInfo rabbitInfo = new RabbitInfo();
            if (StringUtil.isEmpty(pushUrl)) {
                log.info("====业务服务回调地址为空，本次操作无回调====");
                return;
            }
            log.info("回调业务服务数据丢给rabbitmq执行");
            rabbitInfo.setUrl(pushUrl);
            rabbitInfo.setType(pushConfig.getMethod());
            rabbitInfo.setNotifyReqVo(params.toString());
            rabbitProduct.pushA(rabbitInfo);
        } else {
            log.info(UNKNOW_PUSH_TYPE + pushConfig.getEnableType());
        }
    }

    /**
     * 未读消息推送：单聊消息入库后，按推送类型+业务code的推送配置，把消息所在会话和接收人推给业务应用，
     * 由业务应用统计接收人的未读消息数量。配置不存在或关闭时不推送；mq方式直接发送并记推送日志，
     * http方式交给rabbitProduct.pushA（失败按队列B..J重试）。
     */
    @Async
    @Override
    public void pushUnreadMsg(String busiCode, BusiPushTypeEnum pushType, ImMessageEntity msgEntity) {
        log.info("未读消息推送==》busiCode:{},pushType:{},msgId:{}", busiCode, pushType.getValue(), msgEntity.getId());
        IMBusiPushConfigEntity pushConfig = imBusiPushConfigRepository.findByPushTypeAndBusiCode(pushType.getValue(), busiCode);
        if (pushConfig == null || BusiPushStatusEnum.OFF.getValue().equals(pushConfig.getStatus())) {
            log.info("--推送关闭--类型：{}---业务code：{}", pushType.getValue(), busiCode);
            return;
        }
        Optional<ImSessionEntity> optional = sessionRepository.findById(msgEntity.getSessionId());
        if (!optional.isPresent()) {
            log.info("---未读消息推送--ImSessionEntity为空，sessionId:" + msgEntity.getSessionId());
            return;
        }
        ImSessionEntity sessionEntity = optional.get();
        IMBusiPushRespVo respVo = new IMBusiPushRespVo();
        respVo.setPushType(pushType.getValue());
        respVo.setSessionId(sessionEntity.getId());
        respVo.setTreatmentId(sessionEntity.getTreatmentId());
        JSONObject params = JSONObject.parseObject(JSON.toJSONString(respVo));
        // 消息接收人：业务应用按接收人统计未读数量
        Optional<ImAccountEntity> receiver = accountRepository.findById(msgEntity.getReceiverId());
        if (receiver.isPresent()) {
            params.put("userId", receiver.get().getUserId());
            params.put("sdkAccount", receiver.get().getSdkAccount());
        }
        params.put("msgId", msgEntity.getId());
        params.put("clientMsgId", msgEntity.getClientMsgId());
        params.put("msgTime", msgEntity.getMsgTime());
        if ("mq".equalsIgnoreCase(pushConfig.getEnableType())) {
            rabbitTemplate.convertAndSend(pushConfig.getExchange(), pushConfig.getRouteKey(), params.toJSONString());
            IMBusiPushLogEntity pushLog = new IMBusiPushLogEntity();
            pushLog.setUrl(MQ_EXCHANGE + pushConfig.getExchange() + ROUTE_KEY + pushConfig.getRouteKey());
            pushLog.setRequestParams(params.toJSONString());
            pushLog.setCreateDateTime(new Date());
            busiPushLogRepository.save(pushLog);
        } else if ("http".equalsIgnoreCase(pushConfig.getEnableType())) {
            if (null == sessionEntity.getBusiNodeCode()) {
                log.info("---未读消息推送--会话无节点code，sessionId:" + sessionEntity.getId());
                return;
            }
            RabbitInfo rabbitInfo = new RabbitInfo();
            rabbitInfo.setUrl(pushConfig.getDomain() + "/" + sessionEntity.getBusiNodeCode() + pushConfig.getUri());
            rabbitInfo.setType(pushConfig.getMethod());
            rabbitInfo.setNotifyReqVo(params.toString());
            log.info("未读消息推送数据丢给rabbitmq执行:{}", rabbitInfo.getUrl());
            rabbitProduct.pushA(rabbitInfo);
        } else {
            log.info(UNKNOW_PUSH_TYPE + pushConfig.getEnableType());
        }
    }
}
