/*
 * Starts a two-stream video mix for a consultation session through a remote HTTP mixing interface,
 * and handles the callback that reports each recorded file. startMixedFlow signs and posts the mix
 * request, then saves a mixed-flow row whose stream id is a fixed prefix plus the master stream
 * id. endMixedFlow2Business later finds that row by the same prefixed stream id and fills in the
 * file details, or inserts a copy for a further file. It then saves a media-process record and
 * hands hls media to the business push service. Callbacks that match no row are forwarded to a
 * configured test endpoint on a separate thread pool.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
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
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.vo.IMMixtedFlowCallbackReqVO;
import com.lordeza.im.pojo.vo.IMStartMixedFlowReqVO;
import com.lordeza.im.repository.IMLiveApplicationRepository;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.IMProductTypeRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionJskfRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMCommonService;
import com.lordeza.im.service.MediaProcessService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.MD5Utils;
import com.lordeza.im.util.NumericUtil;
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
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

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
     * 待送音视频
     */
    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool;
    @Autowired
    private IMBusiPushService imBusiPushService;

    @Autowired
    private ImSessionJskfRepository imSessionJskfRepository;

    private final static Logger log = LoggerFactory.getLogger(IMCommonServiceImpl.class);

    /**
     * Key names shared by both payload builders for fields of the mixing request's JSON.
     */
    private final static String IMAGE_LAYER = "image_layer";

    private final static String INPUT_STREAM_ID = "input_stream_id";

    private final static String LAYOUT_PARAMS = "layout_params";

    private final static String INTERFACE = "interface";

    /**
     * Delay passed with the delayed RabbitMQ message sent for aac files: 5 * 60 = 300, five
     * minutes counted in seconds.
     */
    public static final int FIVE_MIN = 5 * 60;


    /**
     * Looks up the session by business code and treatment id, then builds the signed URL and
     * payload and posts them. Only a zero result code leads to a saved mixed-flow row, and on
     * success the raw response text is returned.
     */
    @Override
    public BaseResponse<Object> startMixedFlow(IMStartMixedFlowReqVO reqVO) {

        // The endpoint is txVideoUrl with /common_access appended; the query string below adds the
        // app id, interface name, expiry and signature.
        String TX_COMMON_ACCESS = txVideoUrl.concat("/common_access");
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        // 根据业务系统传过来的 业务码和 问诊id 查询 ImSessionEntity 如果为空则返回
        ImSessionEntity session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode,treatmentId);
        if(session == null){
            log.error("根据busiCode = {}, treatmentId = {} 查询session时为空!",busiCode,treatmentId);
            return BaseResponse.error("会话不存在");
        }
        //时间戳
        long timeStamp  = System.currentTimeMillis() / 1000;
        // 校验失效时间
        long timeOffset = timeStamp + 60;
        // The signing key and app id come from the first live-application row returned; no other
        // row is consulted.
        List<IMLiveApplicationEntity> list = liveAppRepository.findAll();
        IMLiveApplicationEntity liveApp = list.get(0);
        // The signature is the MD5 of the API key followed by the expiry, which is 60 seconds
        // after now. With a clock of 1000 s the URL carries t=1060 and sign=MD5(apiKey + "1060").
        String sign = MD5Utils.string2MD5(liveApp.getApiKey() + timeOffset);

        // A random positive int serves as the request's eventId serial number.
        int random = RandomUtil.getMin2MaxBetweenRandom(1,Integer.MAX_VALUE);

        String postUrl = TX_COMMON_ACCESS.concat("?") .concat("appid=") .concat(liveApp.getAppId())
                .concat("&interface=Mix_StreamV2") .concat("&t=") .concat(timeOffset + "") .concat("&sign=").concat(sign);

        List<ImMemberEntity> members = memberRepository.findBySessionId(session.getId());
        // Members are keyed by their mix-flow role; when two members share a role the first is
        // kept. The master and slave roles supply the two input streams.
        Map<String,ImMemberEntity> map = members.stream().collect(Collectors.toMap(ImMemberEntity::getMixFlowType,member -> member, (k1,k2) -> k1));
        ImMemberEntity master = map.get("master");
        ImMemberEntity slave = map.get("slave");
        ImAccountEntity masterAccount = accountRepository.findById(master.getAccountId()).get();
        ImAccountEntity slaveAccount = accountRepository.findById(slave.getAccountId()).get();
        //MD5 (channel_id + "_" + user_id+"_"+参数) 计算
        String masterIo = MD5Utils.string2MD5(session.getRoomNum() + "_" + masterAccount.getSdkAccount() + "_main");
        String slaveIo = MD5Utils.string2MD5(session.getRoomNum() + "_" + slaveAccount.getSdkAccount()   + "_main");
        // The mix session id is derived from the master stream and is also stored on the saved
        // row.
        String mix_stream_session_id = "common_access".concat(masterIo);
        JSONObject params = createParamAccess(masterIo,slaveIo,mix_stream_session_id,timeStamp,random,liveApp.getAppId());
        log.info("混流 生成streamID:{}",masterIo);
        log.info("混流请求参数:{}   大小屏-------模式",params.toString());
        String result = RestTemplateUtils.post(postUrl,params, MediaType.APPLICATION_JSON_UTF8);
        log.info("腾讯返回参数:{}",result);
        // A blank body and a nonzero code both return an error before anything is saved, so a row
        // exists only for mixes the remote side accepted.
        if(StringUtils.isBlank(result)){
            return BaseResponse.error("腾讯返回空!");
        }
        JSONObject resultConvert = JSON.parseObject(result);
        int code = resultConvert.getIntValue("code");

        if( 0 != code ){
            return BaseResponse.error(resultConvert.getString("message"));
        }

        // The saved row's stream id (fixed prefix plus master stream id) is the key the completion
        // callback searches by, so both places must use the same prefix.
        IMMixtedFlowEntity mf = new IMMixtedFlowEntity();
        mf.setEventId(resultConvert.getString("event_id"));
        mf.setMixStreamSessionId(mix_stream_session_id);
        // The product is matched with a like query on the request's product code; a missing
        // product only logs, and the product id stays unset.
        IMProductTypeEntity product = productTypeRepository.findByProductCodeLike(reqVO.getProductCode());
        if(product != null){
            mf.setProductId(product.getId());
        }else {
            log.error("product is null ",product);
        }
        mf.setSign(sign);
        mf.setRequestParams(JSON.toJSONString(reqVO));
        mf.setTimestamp(timeStamp);
        mf.setTxResult(result);
        mf.setSessionId(session.getId());
        mf.setStreamId("YOUR_SDK_APP_ID_" + masterIo);
        mixtedFlowRepository.saveAndFlush(mf);

        // Success carries the raw response text, not the parsed object.
        return BaseResponse.success(result);
    }


    /**
     * 大小屏
     * @param master stream_id
     */
    private JSONObject createParamAccess(String master,String slave,String mix_stream_session_id,long timeStamp,Integer random, String appid) {
        JSONObject masterInput = new JSONObject();
        JSONObject slaveInput = new JSONObject();

        JSONObject image_layer1 = new JSONObject();
        JSONObject image_layer2 = new JSONObject();

        image_layer1.put(IMAGE_LAYER,1);
        image_layer2.put(IMAGE_LAYER,2);

        masterInput.put(INPUT_STREAM_ID,master);
        masterInput.put(LAYOUT_PARAMS,image_layer1);

        slaveInput.put(INPUT_STREAM_ID,slave);
        slaveInput.put(LAYOUT_PARAMS,image_layer2);

        List<JSONObject> list = new ArrayList<>();
        list.add(masterInput);
        list.add(slaveInput);

        JSONObject para = new JSONObject();

        para.put(INTERFACE,"mix_streamv2.start_mix_stream_advanced");
        para.put("app_id",appid);
        para.put("domain","");//你自己 的直播域名
        para.put("path","");//你自己 的直播自定义推流路径
        para.put("mix_stream_template_id",20);
        para.put("mix_stream_session_id",mix_stream_session_id);
        para.put("output_stream_id",master);
        para.put("input_stream_list",list);

        JSONObject interfaceParam = new JSONObject();
        interfaceParam.put("interfaceName","Mix_StreamV2");
        interfaceParam.put("para",para);

        JSONObject param = new JSONObject();
        //时间戳
        param.put("timestamp",Integer.parseInt(String.valueOf(timeStamp)));
        //请求流水号
        param.put("eventId",random);
        param.put(INTERFACE,interfaceParam);
        return param;
    }


    /**
     * 六宫格
     * @param master stream_id
     */
    private JSONObject createParamAccessRL(String master,String slave,String mix_stream_session_id,long timeStamp,Integer random, String appid) {
        JSONObject jsonContent = new JSONObject();

        Long timestamp = System.currentTimeMillis() / 1000;
        jsonContent.put("timestamp",timestamp);

        jsonContent.put("eventId",random);
        JSONObject interfaceParam = new JSONObject();
        jsonContent.put(INTERFACE,interfaceParam);

        interfaceParam.put("interfaceName","Mix_StreamV2");
        JSONObject para = new JSONObject();
        para.put(INTERFACE,"mix_streamv2.start_mix_stream_advanced");
        para.put("app_id",appid);
        para.put("domain","");//你自己 的直播域名
        para.put("path","");//你自己 的直播自定义推流路径
        para.put("mix_stream_template_id",390);
        para.put("mix_stream_session_id",mix_stream_session_id);
        para.put("output_stream_id",master);
        interfaceParam.put("para",para);
        JSONArray jsonArray = new JSONArray();
        JSONObject canvasInput = new JSONObject();
        canvasInput.put(INPUT_STREAM_ID,"canvas1");
        JSONObject image_layer1 = new JSONObject();
        image_layer1.put(IMAGE_LAYER,1);
        image_layer1.put("input_type",2);
        image_layer1.put("color","0x000000");
        canvasInput.put(LAYOUT_PARAMS,image_layer1);
        jsonArray.add(canvasInput);

        JSONObject masterInput = new JSONObject();
        masterInput.put(INPUT_STREAM_ID,master);
        JSONObject image_layer2 = new JSONObject();
        image_layer2.put(IMAGE_LAYER,2);
        image_layer2.put("picture_id","425078");
        masterInput.put(LAYOUT_PARAMS,image_layer2);
        jsonArray.add(masterInput);

        JSONObject slaveInput = new JSONObject();
        slaveInput.put(INPUT_STREAM_ID,slave);
        JSONObject image_layer3 = new JSONObject();
        image_layer3.put(IMAGE_LAYER,3);
        image_layer3.put("picture_id","425078");
        slaveInput.put(LAYOUT_PARAMS,image_layer3);
        jsonArray.add(slaveInput);
        para.put("input_stream_list",jsonArray);
        return jsonContent;
    }

    /**
     * Handles the recording callback in three stages. It first matches a mixed-flow row by stream
     * id, then records the file on that row or on a new one. Finally it saves a media-process
     * record and, for hls files, pushes the media to the business side together with flag.
     */
    @Override
    public void endMixedFlow2Business(IMMixtedFlowCallbackReqVO reqVO){
        // flag becomes true when the channel id lacks the prefix, and the new-row path below also
        // sets it; its final value goes to the business push.
        boolean flag = false;
        String streamId = reqVO.getStream_id();
        String channelId = reqVO.getChannel_id();

        // A channel id without the prefix means the stream id arrives bare, so the same fixed
        // prefix is added to match the stream id saved by startMixedFlow.
        if(!channelId.contains("YOUR_SDK_APP_ID_")){
            flag = true;
            streamId = "YOUR_SDK_APP_ID_" + streamId;
        }

        String fileFormat = reqVO.getFile_format();
        log.info("视频混流回调参数：{}", JSON.toJSONString(reqVO,true));
        // A separate effectively final copy is needed because the lambda below captures it.
        String finalStreamId = streamId;
        // Pending rows are those with this stream id and no file id yet, i.e. mixes whose file has
        // not been reported.
        List<IMMixtedFlowEntity> mixtedFlows = mixtedFlowRepository.findAll(((root, query, cb) -> {
            List<Predicate> filters = new ArrayList<>();
            filters.add(cb.equal(root.get("streamId"),finalStreamId));
            filters.add(root.get("fileId").isNull());
            query.where(filters.toArray(new Predicate[filters.size()]));
            return null;
        }));
        log.info("//////////=1=//////////");
        if(mixtedFlows == null || mixtedFlows.isEmpty()){
            log.info("//////////=2=//////////");
            log.info("根据 fileId= null 和 streamId = {} ,查找数据为空!",streamId);
            // 避免出现重复数据 fileId和streamId
            IMMixtedFlowEntity flowEntity = imMixtedFlowMapper.findOneByStreamIdAndFileId(streamId, reqVO.getFile_id());
            if(flowEntity !=null){
                log.info("根据 fileId= {} 和 streamId = {} ,查找数据已存在!",reqVO.getFile_id(),streamId);
                return;
            }
            //根据fileId和streamId查询不到，根据streamId再查询
            IMMixtedFlowEntity flowDataEntity = imMixtedFlowMapper.findOneByStreamId(streamId);
            log.info("根据 streamId = {} ,查找数据 = {}",streamId,flowDataEntity);
            // 无数据时异步转发至测试环境
            if(flowDataEntity == null){
                // Streams unknown here are forwarded on toTestAsyncPool, so the callback returns
                // without waiting for that HTTP call.
                toTestAsyncPool.execute(() -> medioCallbackProToTest(reqVO));
                return;
            }
            // The session is looked up first in the Jskf table and its properties are copied into
            // a plain session entity. The ordinary session table is tried only when that lookup is
            // empty; if both miss, nothing is recorded.
            Optional<ImSessionJskfEntity> optionalJskf = imSessionJskfRepository.findById(flowDataEntity.getSessionId());
            ImSessionEntity sessionEntity = new ImSessionEntity();
            if(!optionalJskf.isPresent()){
                Optional<ImSessionEntity> optional = sessionRepository.findById(flowDataEntity.getSessionId());
                if(!optional.isPresent()){
                    log.info("-----ImSessionEntity查询为空，fileId:"+flowDataEntity.getSessionId());
                    return;
                }else {
                    sessionEntity = optional.get();
                }
            }else {
                ImSessionJskfEntity imSessionJskfEntity = optionalJskf.get();
                BeanUtils.copyProperties(imSessionJskfEntity,sessionEntity);
            }
            // Because && binds tighter than ||, the test reads as (numeric code, YCJX, YCHY or
            // YCHZ) with an hls file, or ZXZX with any format. For example, YCJX with aac is
            // skipped while ZXZX with aac passes.
            if(
                    (NumericUtil.isNumeric(sessionEntity.getBusiCode()) ||
                    BusiCodeEnum.YCJX.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()) ||
                    BusiCodeEnum.YCHY.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()) ||
                            BusiCodeEnum.YCHZ.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()))
                            && fileFormat.toLowerCase().equals("hls") ||
                    (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()))
            ){

                // Copying the template row under a new UUID keeps the earlier row and adds one row
                // per extra file. hls maps to product type 0 and business callback 1; any other
                // format maps to 1 and 0.
                flowDataEntity.setProductType(fileFormat.toLowerCase().equals("hls") ? "0" : "1");
                flowDataEntity.setId(UUID.randomUUID().toString().replaceAll("-",""));
                // 0 音频 1视频
                flowDataEntity.setCallBackBusiness(fileFormat.toLowerCase().equals("hls") ? "1" : "0");
                //call_back_tencent 0 未回调 1已回调
                flowDataEntity.setCallBackedTencent("1");
                flowDataEntity.setVideoId(reqVO.getVideo_id());
                flowDataEntity.setCallBackParams(JSON.toJSONString(reqVO));
                SimpleDateFormat format = new SimpleDateFormat(DateUtils.DATE_TIME_PATTERN);
                flowDataEntity.setUpdateDateTime(format.format(new Date()));
                flowDataEntity.setFileId(reqVO.getFile_id());
                log.info("新插入回调视频数据--" + JSON.toJSONString(flowDataEntity));
                imMixtedFlowMapper.insert(flowDataEntity);
                // aac files also queue a delayed message keyed by file id, sent FIVE_MIN later.
                if(fileFormat.toLowerCase().equals("aac")){
                    RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, reqVO.getFile_id(), FIVE_MIN);
                }
                // Marks that a new row was written; the business push receives this flag.
                flag = true;
            }
        }else{
            log.info("//////////=3=//////////");
            if(CollectionUtils.isNotEmpty(mixtedFlows)){
                // Only the first pending row is updated when several match.
                IMMixtedFlowEntity flowData = mixtedFlows.get(0);
                Optional<ImSessionJskfEntity> optionalJskf = imSessionJskfRepository.findById(flowData.getSessionId());
                ImSessionEntity sessionEntity = new ImSessionEntity();
                if(!optionalJskf.isPresent()){
                    Optional<ImSessionEntity> optional = sessionRepository.findById(flowData.getSessionId());
                    if(!optional.isPresent()){
                        log.info("-----ImSessionEntity查询为空，fileId:"+flowData.getSessionId());
                        return;
                    }else {
                        sessionEntity = optional.get();
                    }
                }else {
                    ImSessionJskfEntity imSessionJskfEntity = optionalJskf.get();
                    BeanUtils.copyProperties(imSessionJskfEntity,sessionEntity);
                }

                // The stored product type gives the format this row expects: 1 means aac, anything
                // else means hls.
                String localFileFormat = "hls";
                if("1".equals(flowData.getProductType())){
                    localFileFormat = "aac";
                }
                // Numeric, YCJX, YCHY or YCHZ sessions accept only hls. ZXZX accepts a file only
                // when its format equals the row's expected one, compared case-sensitively; e.g. a
                // row with product type 1 takes aac but not hls.
                if(
                        ((NumericUtil.isNumeric(sessionEntity.getBusiCode()) ||
                                BusiCodeEnum.YCJX.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()) ||
                                BusiCodeEnum.YCHY.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()) ||
                                BusiCodeEnum.YCHZ.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()))
                                && fileFormat.toLowerCase().equals("hls")) ||
                        (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(sessionEntity.getBusiCode()) && fileFormat.equals(localFileFormat))
                   ){
                    flowData.setProductType(fileFormat.toLowerCase().equals("hls") ? "0" : "1");
                    // 0 音频 1视频
                    flowData.setCallBackBusiness(fileFormat.toLowerCase().equals("hls") ? "1" : "0");
                    //call_back_tencent 0 未回调 1已回调
                    flowData.setCallBackedTencent("1");
                    flowData.setCallBackParams(JSON.toJSONString(reqVO));
                    SimpleDateFormat format = new SimpleDateFormat(DateUtils.DATE_TIME_PATTERN);
                    flowData.setUpdateDateTime(format.format(new Date()));
                    flowData.setVideoId(reqVO.getVideo_id());
                    flowData.setFileId(reqVO.getFile_id());
                    log.info("更新回调视频数据--"+JSON.toJSONString(flowData));
                    // The row is updated in place; once its file id is set, later callbacks no
                    // longer treat it as pending.
                    imMixtedFlowMapper.update(flowData);
                    if(fileFormat.toLowerCase().equals("aac")){
                        RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, reqVO.getFile_id(), FIVE_MIN);
                    }
                }
            }

        }
        log.info("//////////=4=//////////");
        // Reached by every path that did not return early, including ones that wrote nothing
        // above. URLs ending in mp4, in any case, skip the media record and the push.
        if(!reqVO.getVideo_url().toLowerCase().endsWith("mp4")){
            ImMediaProcessEntity mediaProcessEntity = new ImMediaProcessEntity();
            mediaProcessEntity.setFileId(reqVO.getFile_id());
            // Numeric fields pass through intValue before being widened to long.
            mediaProcessEntity.setDuration((long) reqVO.getDuration().intValue());
            mediaProcessEntity.setSize((long) reqVO.getFile_size().intValue());
            mediaProcessEntity.setVideoUrl(reqVO.getVideo_url());
            mediaProcessEntity.setEndTime((long) reqVO.getEnd_time().intValue());
            mediaProcessEntity.setStartTime((long) reqVO.getStart_time().intValue());
            mediaProcessEntity.setVideoId(reqVO.getVideo_id());
            mediaProcessEntity.setFileId(reqVO.getFile_id());
            mediaProcessService.save(mediaProcessEntity);
            log.info("//////////=5=//////////");
            // Only hls files are pushed to the business side.
            if(fileFormat.toLowerCase().equals("hls")){
                pushMediaToBusiness(reqVO,flag);
            }
        }

    }

    /**
     * 混流回调
     */
    private void pushToMq(IMMixtedFlowEntity flowData,IMMixtedFlowCallbackReqVO reqVO) {

        ImSessionEntity sessionEntity = sessionRepository.findById(flowData.getSessionId()).get();
        IMMixFlow2BusinessBO bo = new IMMixFlow2BusinessBO();
        bo.setBusiCode(sessionEntity.getBusiCode());
        bo.setTreatmentId(sessionEntity.getTreatmentId());
        //结束时间 秒数
        bo.setEndTime(reqVO.getEnd_time().intValue());
        //开始时间 秒数
        bo.setStartTime(reqVO.getStart_time().intValue());
        bo.setVideoUrl(reqVO.getVideo_url());
        String productId = flowData.getProductId();
        IMProductTypeEntity product = productTypeRepository.findById(productId).get();
        if(product == null){
            log.error("此产品客户端不存在：{}",productId);
            return;
        }
        if("mq".equalsIgnoreCase(product.getEnableType())){
            log.info("回调模式：{}", product.getEnableType());
            rabbitTemplate.convertAndSend(product.getExchange(), product.getRouteKey(), JSON.toJSONString(bo));   //具体是routing_key还是queue, 以配置为准
            log.info("mq消息发送：{}",bo);
        }
    }


    /**
     * 转至测试环境IM MEDIA回调
     */
    private void medioCallbackProToTest(IMMixtedFlowCallbackReqVO reqVO) {
        // 根据 类型和业务码 获取 转发地址
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode("mediaToTest","im_test");
        // 判断 配置是否 存在 且开启
        if (configEntity != null && BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())) {
            // 转发
            String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
            // 转换请求参数
            log.info("单聊消息转至测试环境IM,请求params:{}", JSON.toJSONString(reqVO));
            // Posting happens only when a mediaToTest/im_test config exists with status ON. The
            // URL is domain + /cloud + uri, so domain d and uri /u give d/cloud/u. The body is the
            // request serialized and parsed back into a JSONObject.
            JSONObject object = JSONObject.parseObject(JSON.toJSONString(reqVO));
            String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);

            // The response is only logged; endMixedFlow2Business does not wait for this task and
            // receives nothing from it.
            log.info("单聊消息转发至测试环境IM服务器 响应={}", result);
        }
    }

    /**
     * Builds a media-process entity like the one saved in endMixedFlow2Business, but takes the
     * long values directly and adds the event type as a short and the task id. It passes the
     * entity with MEDIA_TRANSCODE and the flag to the business push service and does not save it
     * here.
     */
    private void pushMediaToBusiness(IMMixtedFlowCallbackReqVO reqVO,boolean flag) {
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
        imBusiPushService.mediaProcessPushToBusinessNew(imMediaProcessEntity, BusiPushTypeEnum.MEDIA_TRANSCODE, flag);
    }
}
