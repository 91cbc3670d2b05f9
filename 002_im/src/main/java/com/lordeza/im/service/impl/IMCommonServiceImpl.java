package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.pojo.bo.mixflow.IMMixFlow2BusinessBO;
import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;
import com.lordeza.im.pojo.entity.IMLiveApplicationEntity;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.IMProductTypeEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;
import com.lordeza.im.repository.IMLiveApplicationRepository;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.IMProductTypeRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.service.MediaProcessService;
import com.lordeza.im.util.MD5Utils;
import com.lordeza.im.util.RabbitMqUtils;
import com.lordeza.im.util.RandomUtil;
import com.lordeza.im.util.RestTemplateUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.persistence.criteria.Predicate;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * 公共方法实现类
 *
 */
@Service
public class IMCommonServiceImpl extends BaseService implements IMCommonService {

    @Autowired
    private ImSessionRepository sessionRepository;

    @Autowired
    private ImMemberRepository memberRepository;

    @Autowired
    private IMLiveApplicationRepository liveAppRepository;

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private IMMixtedFlowRepository mixtedFlowRepository;

    @Autowired
    private ImMixtedFlowMapper imMixtedFlowMapper;

    @Autowired
    private IMProductTypeRepository productTypeRepository;

    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Autowired
    private MediaProcessService mediaProcessService;

    @Autowired
    private ImBusiPushConfigRepository pushConfigRepository;

    /**
     * 延迟消息时长
     */
    public static final int SEVENTY_FIVE_MIN = 300;

    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool;

    @Autowired
    private IMBusiPushService imBusiPushService;
    private static final Logger log = LoggerFactory.getLogger(IMCommonServiceImpl.class);
    /**
     * 图层
     */
    private static final String IMAGE_LAYER = "image_layer";
    /**
     * 输入流
     */
    private static final String INPUT_STREAM_ID = "input_stream_id";
    /**
     * 画面
     */
    private static final String LAYOUT_PARAMS = "layout_params";
    /**
     * 接口
     */
    private static final String INTERFACE = "interface";

    /**
     * 视频混流
     *
     * @param reqVO
     * @return
     */
    @Override
    public BaseResponse<Object> startMixedFlow(IMStartMixedFlowReqVO reqVO) {
        String TX_COMMON_ACCESS = txVideoUrl.concat("/common_access");
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, treatmentId);
        if (session == null) {
            log.error("根据busiCode = {}, treatmentId = {} 查询session时为空!", busiCode, treatmentId);
            return BaseResponse.error("会话不存在");
        }
        long timeStamp = System.currentTimeMillis() / 1000;
        // The t query parameter and the signature use now plus 60 seconds, while the request body
        // carries the unshifted timeStamp. t and sign must use the same value. For example,
        // timeStamp 1000 gives t=1060 and sign = MD5(apiKey + "1060").
        long timeOffset = timeStamp + 60;
        List<IMLiveApplicationEntity> list = liveAppRepository.findAll();
        // Always uses the first live application row, and an empty table makes get(0) throw
        // IndexOutOfBoundsException.
        IMLiveApplicationEntity liveApp = list.get(0);
        String sign = MD5Utils.string2MD5(liveApp.getApiKey() + timeOffset);

        // Random eventId in the range 1 to Integer.MAX_VALUE, sent in the request body.
        int random = RandomUtil.getMin2MaxBetweenRandom(1, Integer.MAX_VALUE);
        String postUrl = TX_COMMON_ACCESS.concat("?").concat("appid=").concat(liveApp.getAppId())
                .concat("&interface=Mix_StreamV2").concat("&t=").concat(timeOffset + "").concat("&sign=").concat(sign);
        List<ImMemberEntity> members = memberRepository.findBySessionId(session.getId());
        // Members are keyed by mix flow type, and when two members share a type the first one
        // wins.
        Map<String, ImMemberEntity> map = members.stream()
                .collect(Collectors.toMap(ImMemberEntity::getMixFlowType, a -> a, (k1, k2) -> k1));
        // Both a "master" and a "slave" member are required. A missing member makes getAccountId
        // throw, and a missing account makes Optional.get throw NoSuchElementException.
        ImMemberEntity master = map.get("master");
        ImMemberEntity slave = map.get("slave");

        ImAccountEntity masterAccount = accountRepository.findById(master.getAccountId()).get();
        ImAccountEntity slaveAccount = accountRepository.findById(slave.getAccountId()).get();

        // Input stream ids are the MD5 of roomNum_sdkAccount_main, so the same room and account
        // always yield the same id. The master id also names the output stream and the mix
        // session.
        String masterIo = MD5Utils.string2MD5(session.getRoomNum() + "_" + masterAccount.getSdkAccount() + "_main");
        String slaveIo = MD5Utils.string2MD5(session.getRoomNum() + "_" + slaveAccount.getSdkAccount() + "_main");
        String mix_stream_session_id = "common_access".concat(masterIo);

        JSONObject params = createParamAccess(masterIo, slaveIo, mix_stream_session_id, timeStamp, random, liveApp.getAppId());
        log.info("混流 生成streamID:{}", masterIo);
        log.info("混流请求参数:{}   大小屏-------模式", params.toString());
        String result = RestTemplateUtils.post(postUrl, params, MediaType.APPLICATION_JSON_UTF8);
        log.info("腾讯返回参数:{}", result);

        //腾讯返回结果为空,混流失败
        if (StringUtils.isBlank(result)) {
            return BaseResponse.error("腾讯返回空!");
        }
        JSONObject resultConvert = JSON.parseObject(result);
        // getIntValue reads a missing "code" as 0, which counts as success here.
        int code = resultConvert.getIntValue("code");
        if (0 != code) {
            return BaseResponse.error(resultConvert.getString("message"));
        }

        IMMixtedFlowEntity mf = new IMMixtedFlowEntity();
        mf.setEventId(resultConvert.getString("event_id"));
        mf.setMixStreamSessionId(mix_stream_session_id);
        // A failed product lookup does not stop the save; the record is stored without a product
        // id.
        IMProductTypeEntity product = productTypeRepository.findByProductCodeLike(reqVO.getProductCode());
        if (product != null) {
            mf.setProductId(product.getId());
        } else {
            log.error("product is null ", product);
        }
        mf.setSign(sign);
        mf.setRequestParams(JSON.toJSONString(reqVO));
        mf.setTimestamp(timeStamp);
        mf.setTxResult(result);
        mf.setSessionId(session.getId());
        // The stored stream id puts the "YOUR_SDK_APPID_" prefix in front of the MD5 part. The
        // callback lookup matches it by suffix with LIKE, so a callback stream_id finds this row
        // whether or not it carries that prefix.
        mf.setStreamId("YOUR_SDK_APPID_" + masterIo);
        mixtedFlowRepository.saveAndFlush(mf);
        return BaseResponse.success(result);
    }

    /**
     * @param master
     * @param slave
     * @param mix_stream_session_id
     * @param timeStamp
     * @return com.alibaba.fastjson.JSONObject
     * @description 组装混流参数
     */
    private JSONObject createParamAccess(String master, String slave, String mix_stream_session_id, long timeStamp, Integer random, String appid) {

        JSONObject list1 = new JSONObject();
        JSONObject list2 = new JSONObject();
        JSONObject image_layer1 = new JSONObject();
        JSONObject image_layer2 = new JSONObject();
        // In the mix_stream_template_id 20 layout, master is image layer 1 and slave is layer 2,
        // and the output stream reuses the master id.
        image_layer1.put(IMAGE_LAYER, 1);
        image_layer2.put(IMAGE_LAYER, 2);
        list1.put(INPUT_STREAM_ID, master);
        list1.put(LAYOUT_PARAMS, image_layer1);
        list2.put(INPUT_STREAM_ID, slave);
        list2.put(LAYOUT_PARAMS, image_layer2);
        List<JSONObject> list = new ArrayList<>();
        list.add(list1);
        list.add(list2);

        JSONObject para = new JSONObject();
        para.put(INTERFACE, "mix_streamv2.start_mix_stream_advanced");
        para.put("app_id", appid);
        para.put("domain", "");
        para.put("path", "");
        para.put("mix_stream_template_id", 20);
        para.put("mix_stream_session_id", mix_stream_session_id);
        para.put("output_stream_id", master);
        para.put("input_stream_list", list);
        JSONObject interfaceParam = new JSONObject();
        interfaceParam.put("interfaceName", "Mix_StreamV2");
        interfaceParam.put("para", para);
        JSONObject param = new JSONObject();
        // timeStamp is in seconds and must fit in an int, or parseInt throws
        // NumberFormatException.
        param.put("timestamp", Integer.parseInt(String.valueOf(timeStamp)));
        param.put("eventId", random);
        param.put(INTERFACE, interfaceParam);
        return param;
    }

    /**
     * @param master
     * @param slave
     * @param mix_stream_session_id
     * @param timeStamp
     * @return
     * @description 组装混流参数
     */
    private JSONObject createParamAccessRL(String master, String slave, String mix_stream_session_id, long timeStamp, Integer random, String appid) {
        JSONObject jsonContent = new JSONObject();
        Long timestamp = System.currentTimeMillis() / 1000;
        jsonContent.put("timestamp", timestamp);
        jsonContent.put("eventId", random);
        JSONObject jsonObject1 = new JSONObject();
        jsonContent.put(INTERFACE, jsonObject1);
        jsonObject1.put("interfaceName", "Mix_StreamV2");
        JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put(INTERFACE, "mix_streamv2.start_mix_stream_advanced");
        jsonObject2.put("app_id", appid);
        jsonObject2.put("domain", "");
        jsonObject2.put("path", "");
        jsonObject2.put("mix_stream_template_id", 390);
        jsonObject2.put("mix_stream_session_id", mix_stream_session_id);
        jsonObject2.put("output_stream_id", master);
        jsonObject1.put("para", jsonObject2);
        JSONArray jsonArray = new JSONArray();
        //背景画布
        JSONObject jsonObject3 = new JSONObject();
        jsonObject3.put(INPUT_STREAM_ID, "canvas1");
        JSONObject jsonObject4 = new JSONObject();
        jsonObject4.put(IMAGE_LAYER, 1);
        jsonObject4.put("input_type", 2);
        jsonObject4.put("color", "0x000000");
        jsonObject3.put(LAYOUT_PARAMS, jsonObject4);
        jsonArray.add(jsonObject3);

        //主视角-大屏
        JSONObject jsonObject5 = new JSONObject();
        jsonObject5.put(INPUT_STREAM_ID, master);
        JSONObject jsonObject6 = new JSONObject();
        jsonObject6.put(IMAGE_LAYER, 2);
        jsonObject6.put("picture_id", "425078");
        jsonObject5.put(LAYOUT_PARAMS, jsonObject6);
        jsonArray.add(jsonObject5);

        //副视角-小屏
        JSONObject jsonObject7 = new JSONObject();
        jsonObject7.put(INPUT_STREAM_ID, slave);
        JSONObject jsonObject8 = new JSONObject();
        jsonObject8.put(IMAGE_LAYER, 3);
        jsonObject8.put("picture_id", "425078");
        jsonObject7.put(LAYOUT_PARAMS, jsonObject8);
        jsonArray.add(jsonObject7);

        jsonObject2.put("input_stream_list", jsonArray);
        return jsonContent;
    }

    /**
     * 腾讯混流结束请求第三方
     *
     * @param reqVO
     */
    @Override
    public void endMixedFlow2Business(IMMixtedFlowCallbackReqVO reqVO) {
        // flag starts true when the channel id lacks the "YOUR_SDK_APPID_" prefix, and is also set
        // true after a new row is inserted. It is only passed on to pushMediaToBusiness. A null
        // channel id throws here.
        boolean flag = false;

        String channelId = reqVO.getChannel_id();
        if (!channelId.contains("YOUR_SDK_APPID_")) {
            flag = true;
        }

        String streamId = reqVO.getStream_id();
        String fileFormat = reqVO.getFile_format();
        log.info("视频混流回调参数：{}", JSON.toJSONString(reqVO, true));

        //视频混流媒体业务
        List<IMMixtedFlowEntity> mixtedFlows = mixtedFlowRepository.findAll(
                (Specification<IMMixtedFlowEntity>) (root, query, cb) -> {
                    List<Predicate> filters = new ArrayList<>();
                    filters.add(cb.like(root.get("streamId"), "%" + streamId));
                    filters.add(root.get("fileId").isNull());
                    query.where(filters.toArray(new Predicate[filters.size()]));
                    return null;
                });
        log.info("//////////=1=//////////");
        if (mixtedFlows == null || mixtedFlows.isEmpty()) {
            log.info("//////////=2=//////////");
            log.info("根据 fileId= null 和 streamId = {} ,查找数据为空!", streamId);
            // No unbound row was found. If a row already holds this stream id and file id, the
            // callback is a repeat and is dropped, so the same file is never inserted twice.
            IMMixtedFlowEntity flowEntity = imMixtedFlowMapper.findOneByStreamIdAndFileId(streamId, reqVO.getFile_id());
            if (flowEntity != null) {
                log.info("根据 fileId= {} 和 streamId = {} ,查找数据已存在!", reqVO.getFile_id(), streamId);
                return;
            }
            // Otherwise an existing row for the stream is copied under a fresh UUID id and this
            // file id, so each recorded file of one stream gets its own row.
            IMMixtedFlowEntity flowDataEntity = imMixtedFlowMapper.findOneByStreamId(streamId);
            log.info("根据 streamId = {} ,查找数据 = {}", streamId, flowDataEntity);
            //未找到记录时转发至测试环境
            if (flowDataEntity == null) {
                // The forward runs on toTestAsyncPool, so the callback returns without waiting for
                // it.
                toTestAsyncPool.execute(() -> medioCallbackProToTest(reqVO));
                return;
            }
            Optional<ImSessionEntity> optional = sessionRepository.findById(flowDataEntity.getSessionId());
            if (!optional.isPresent()) {
                log.info("-----ImSessionEntity查询为空，fileId:" + flowDataEntity.getSessionId());
                return;
            }

            // "hls" maps to productType "0" and callBackBusiness "1", and every other format gets
            // the reverse. fileFormat is lowercased first, so a null format throws.
            flowDataEntity.setProductType(fileFormat.toLowerCase().equals("hls") ? "0" : "1");
            flowDataEntity.setId(UUID.randomUUID().toString().replaceAll("-",""));
            flowDataEntity.setCallBackBusiness(fileFormat.toLowerCase().equals("hls") ? "1" : "0");
            flowDataEntity.setCallBackedTencent("1");
            flowDataEntity.setVideoId(reqVO.getVideo_id());
            flowDataEntity.setCallBackParams(JSON.toJSONString(reqVO));
            // A fresh SimpleDateFormat is built per call, since its instances must not be shared
            // between threads.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            flowDataEntity.setUpdateDateTime(format.format(new Date()));
            flowDataEntity.setFileId(reqVO.getFile_id());

            log.info("新插入回调视频数据--" + JSON.toJSONString(flowDataEntity));
            imMixtedFlowMapper.insert(flowDataEntity);
            //延迟消息
            if (fileFormat.toLowerCase().equals("aac")) {
                // aac files schedule a delayed message keyed by file id, with SEVENTY_FIVE_MIN
                // passed as the delay argument.
                RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, reqVO.getFile_id(), SEVENTY_FIVE_MIN);
            }
            flag = true;

        } else if (CollectionUtils.isNotEmpty(mixtedFlows)) {
            log.info("//////////=3=//////////");
            // When several unbound rows match, only the first one returned is bound to this file.
            IMMixtedFlowEntity flowData = mixtedFlows.get(0);
            Optional<ImSessionEntity> optional = sessionRepository.findById(flowData.getSessionId());
            if (!optional.isPresent()) {
                log.info("-----ImSessionEntity查询为空，fileId:" + flowData.getSessionId());
                return;
            }
            flowData.setProductType(fileFormat.toLowerCase().equals("hls") ? "0" : "1");
            flowData.setCallBackBusiness(fileFormat.toLowerCase().equals("hls") ? "1" : "0");
            flowData.setCallBackedTencent("1");
            flowData.setCallBackParams(JSON.toJSONString(reqVO));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            flowData.setUpdateDateTime(format.format(new Date()));
            flowData.setVideoId(reqVO.getVideo_id());
            flowData.setFileId(reqVO.getFile_id());

            log.info("更新回调视频数据--" + JSON.toJSONString(flowData));
            imMixtedFlowMapper.update(flowData);
            //延迟消息
            if (fileFormat.toLowerCase().equals("aac")) {
                // Same delayed message as in the insert branch, so aac files are scheduled on both
                // paths.
                RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, reqVO.getFile_id(), SEVENTY_FIVE_MIN);
            }
        }
        log.info("//////////=4=//////////");
        // Only callbacks whose video URL does not end in "mp4" are saved as media process records,
        // and of those only hls ones are pushed on. mp4 callbacks end after the row update. A null
        // URL throws.
        if (!reqVO.getVideo_url().toLowerCase().endsWith("mp4")) {
            ImMediaProcessEntity mediaProcessEntity = new ImMediaProcessEntity();
            mediaProcessEntity.setFileId(reqVO.getFile_id());
            // Duration, size and times are narrowed through intValue before widening to long, so
            // their values are kept only while they fit in an int.
            mediaProcessEntity.setDuration((long) reqVO.getDuration().intValue());
            mediaProcessEntity.setSize((long) reqVO.getFile_size().intValue());
            mediaProcessEntity.setVideoUrl(reqVO.getVideo_url());
            mediaProcessEntity.setEndTime((long) reqVO.getEnd_time().intValue());
            mediaProcessEntity.setStartTime((long) reqVO.getStart_time().intValue());
            mediaProcessEntity.setVideoId(reqVO.getVideo_id());
            mediaProcessEntity.setFileId(reqVO.getFile_id());
            mediaProcessService.save(mediaProcessEntity);
            log.info("//////////=5=//////////");
            if (fileFormat.toLowerCase().equals("hls")) {
                //回调media处理
                pushMediaToBusiness(reqVO, flag);
            }
        }
    }

    private void pushToMq(IMMixtedFlowEntity flowData, IMMixtedFlowCallbackReqVO reqVO) {
        ImSessionEntity sessionEntity = sessionRepository.findById(flowData.getSessionId()).get();
        IMMixFlow2BusinessBO bo = new IMMixFlow2BusinessBO();
        bo.setBusiCode(sessionEntity.getBusiCode());
        bo.setTreatmentId(sessionEntity.getTreatmentId());
        bo.setEndTime(reqVO.getEnd_time().intValue());
        bo.setStartTime(reqVO.getStart_time().intValue());
        bo.setVideoUrl(reqVO.getVideo_url());

        String productId = flowData.getProductId();
        IMProductTypeEntity product = productTypeRepository.findById(productId).get();
        if (product == null) {
            log.error("此产品客户端不存在：{}", productId);
            return;
        }
        //回调方式
        if ("mq".equalsIgnoreCase(product.getEnableType())) {
            log.info("回调模式：{}", product.getEnableType());
            rabbitTemplate.convertAndSend(product.getExchange(), product.getRouteKey(), JSON.toJSONString(bo));
            log.info("mq消息发送：{}", bo);
        }
    }

    private void medioCallbackProToTest(IMMixtedFlowCallbackReqVO mixtedFlowCallbackReqVO) {
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode("mediaToTest", "im_test");
        // Forwarding happens only when a "mediaToTest"/"im_test" config exists and its status
        // equals ON. The URL is domain + "/cloud" + uri, and the response is only logged.
        if (configEntity != null && BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())) {
            String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
            log.info("单聊消息转至测试环境IM,请求params:{}", JSON.toJSONString(mixtedFlowCallbackReqVO));
            JSONObject object = JSONObject.parseObject(JSON.toJSONString(mixtedFlowCallbackReqVO));
            String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);
            log.info("单聊消息转发至测试环境IM服务器 响应={}", result);
        }
    }

    //media处理回调推送
    private void pushMediaToBusiness(IMMixtedFlowCallbackReqVO reqVO, boolean flag) {
        // Builds a new entity instead of reusing the saved record. Unlike that record, it keeps
        // full long values and adds the event type and task id.
        ImMediaProcessEntity imMediaProcessEntity = new ImMediaProcessEntity();
        imMediaProcessEntity.setDuration(reqVO.getDuration().longValue());
        imMediaProcessEntity.setFileId(reqVO.getFile_id());
        imMediaProcessEntity.setSize(reqVO.getFile_size().longValue());
        imMediaProcessEntity.setVideoUrl(reqVO.getVideo_url());
        imMediaProcessEntity.setEndTime(reqVO.getEnd_time().longValue());
        imMediaProcessEntity.setStartTime(reqVO.getStart_time().longValue());
        imMediaProcessEntity.setType(reqVO.getEvent_type().shortValue());
        imMediaProcessEntity.setVideoId(reqVO.getVideo_id());
        imMediaProcessEntity.setTaskId(reqVO.getTask_id());
        log.info("pushMediaToBusiness里面接收到的参数{}", JSON.toJSONString(reqVO));
        imBusiPushService.mediaProcessPushToBusinessNew(imMediaProcessEntity, BusiPushTypeEnum.MEDIA_TRANSCODE,flag);
    }

}
