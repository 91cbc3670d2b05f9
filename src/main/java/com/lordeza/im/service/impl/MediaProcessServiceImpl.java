/*
 * Drives video editing and transcoding on the Tencent Cloud VOD service and handles the event
 * callbacks it sends back. EditMedia wraps one file or stream input into an edit request, signs it
 * with keys resolved from the file's session, and returns the SDK response. callbackProcessVideo
 * dispatches events by EventType: a finished edit becomes a push to the business side, and a
 * finished transcode updates the stored media-process row and then pushes it. mediaTranscode saves
 * a transcode row before asking VOD to process the file, so the later callback can find that row
 * by fileId and type. Transcode callbacks for files with no local mixed-flow record are forwarded
 * to a configured test endpoint on a separate executor.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.config.ProjProperties;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.CallBackBusinessEnum;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.enums.MediaProcessTypeEnum;
import com.lordeza.im.pojo.dto.EditMediaCompleteDto;
import com.lordeza.im.pojo.dto.IMTencentEditMedia;
import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaFileInfo;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaReqVo;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaRespVo;
import com.lordeza.im.pojo.vo.TencentMedia.IMEditMediaStreamInfo;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.mapper.ImMediaProcessMapper;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.MediaProcessService;
import com.lordeza.im.util.RestTemplateUtils;
import com.tencentcloudapi.common.Credential;
import com.tencentcloudapi.common.exception.TencentCloudSDKException;
import com.tencentcloudapi.common.profile.ClientProfile;
import com.tencentcloudapi.common.profile.HttpProfile;
import com.tencentcloudapi.vod.v20180717.VodClient;
import com.tencentcloudapi.vod.v20180717.models.EditMediaFileInfo;
import com.tencentcloudapi.vod.v20180717.models.EditMediaOutputConfig;
import com.tencentcloudapi.vod.v20180717.models.EditMediaRequest;
import com.tencentcloudapi.vod.v20180717.models.EditMediaResponse;
import com.tencentcloudapi.vod.v20180717.models.EditMediaStreamInfo;
import com.tencentcloudapi.vod.v20180717.models.MediaProcessTaskInput;
import com.tencentcloudapi.vod.v20180717.models.MediaProcessTaskResult;
import com.tencentcloudapi.vod.v20180717.models.MediaProcessTaskTranscodeResult;
import com.tencentcloudapi.vod.v20180717.models.ProcedureTask;
import com.tencentcloudapi.vod.v20180717.models.ProcessMediaRequest;
import com.tencentcloudapi.vod.v20180717.models.ProcessMediaResponse;
import com.tencentcloudapi.vod.v20180717.models.TranscodeTaskInput;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>Description: 腾讯云点播-视频处理回调实现<p/>
 */
@Service
public class MediaProcessServiceImpl implements MediaProcessService {

    private static final Logger log = LoggerFactory.getLogger(MediaProcessServiceImpl.class);

    @Autowired
    private ImBusiPushConfigRepository pushConfigRepository;
    @Autowired
    private ImMemberRepository imMemberRepository;
    @Autowired
    private ImAccountRepository imAccountRepository;
    @Autowired
    private IMMixtedFlowRepository mixtedFlowRepository;
    @Autowired
    private ImApplicationRepository imApplicationRepository;
    @Autowired
    private ImMediaProcessMapper imMediaProcessMapper;
    @Autowired
    private IMBusiPushService imBusiPushService;
    /**
     * Spring-managed reference to this service's interface; mediaTranscode calls save through it
     * rather than directly on this.
     */
    @Autowired
    private MediaProcessService mediaProcessService;
    @Autowired
    private ProjProperties projProperties;

    @Autowired
    private ImMixtedFlowMapper imMixtedFlowMapper;
    /**
     * Executor that runs the forwarding of unmatched transcode callbacks, so the callback request
     * does not wait on that outbound HTTP call.
     */
    @Resource(name = "toTestAsyncPool")
    private ThreadPoolTaskExecutor toTestAsyncPool;

    @Value("${byh.domain}")
    private String byhDomain;

    /**
     * Matched case-insensitively against the caller's InputType, and also sent as the VOD input
     * type for stream edits.
     */
    private static final String STREAM = "Stream";


    /**
     * Validates the request and wraps the single file or stream info in a one-element list. The
     * session context is busiCode and treatmentId joined by "_", so the EditMediaComplete callback
     * can split them back out; for example busiCode "B1" and treatmentId 42 give "B1_42". A null
     * request or empty InputType returns "非法参数", and an unknown InputType returns an error before
     * any remote call is made. Success requires a response with a non-empty RequestId.
     */
    @Override
    public BaseResponse<Object> EditMedia(IMEditMediaReqVo reqVo){

        log.info("剪辑视频 editMediaVo:{}",reqVo);

        if(reqVo!=null&&!StringUtils.isEmpty(reqVo.getInputType())){

            IMTencentEditMedia imTencentEditMedia=new IMTencentEditMedia();
            imTencentEditMedia.setInputType(reqVo.getInputType());
            imTencentEditMedia.setSessionContext(reqVo.getBusiCode()+"_"+reqVo.getTreatmentId());

            // An empty media name becomes null, so the output config is sent with no name rather
            // than an empty one.
            imTencentEditMedia.setMediaName(StringUtils.isEmpty(reqVo.getMediaName())?null:reqVo.getMediaName());

            if("File".equalsIgnoreCase(reqVo.getInputType())){
                List<IMEditMediaFileInfo> list=new ArrayList<>();
                list.add(reqVo.getImEditMediaFileInfo());
                imTencentEditMedia.setImEditMediaFileInfo(list);

            }else if(STREAM.equalsIgnoreCase(reqVo.getInputType())){
                List<IMEditMediaStreamInfo> list=new ArrayList<>();
                list.add(reqVo.getImEditMediaStreamInfo());
                imTencentEditMedia.setImEditMediaStreamInfo(list);
            }else {
                return BaseResponse.error("入参InputType输入有误");
            }

            // Null here means the SDK threw or the input type was not recognised, and the check
            // below turns that into a "busy" error.
            EditMediaResponse response= tencentEditMedia(imTencentEditMedia);

            if(response!=null&&!StringUtils.isEmpty(response.getRequestId())){

                log.info("请求腾讯视频编辑接口  响应:{}",response.getRequestId()+"<=RequestId==TaskId=>"+response.getTaskId());
                return BaseResponse.success(response);

            }else {
                log.info("请求腾讯视频编辑接口 响应异常");
                return BaseResponse.error("系统繁忙，请稍后重试");
            }

        }else {
            return BaseResponse.error("非法参数");
        }
    }

    /**
     * Entry point for VOD event callbacks. Only ProcedureStateChanged and EditMediaComplete are
     * acted on, and any other event type is answered with success without doing anything. The
     * transaction is bound to the calling thread, so the forwarding task handed to toTestAsyncPool
     * runs outside it.
     */
    @Override
    @Transactional
    public BaseResponse<Object> callbackProcessVideo(JSONObject jsonObject) {
        String eventType = jsonObject.getString("EventType");
        log.info("腾讯云点播-视频处理事件类型: {}", eventType);

        // 任务流状态变更
        if ("ProcedureStateChanged".equalsIgnoreCase(eventType)) {
            // ProcedureStateChanged is always answered with success, whatever happens inside; the
            // edit-complete result, by contrast, is returned as built.
            procedureStateChanged(jsonObject);
            return BaseResponse.success();
        } else if("EditMediaComplete".equalsIgnoreCase(eventType)){
            return editMediaComplete(jsonObject);
        }
        return BaseResponse.success();
    }

    /**
     * Re-serialises the EditMediaComplete sub-object and parses it into the DTO. Only ErrCode 0
     * with status FINISH and a session context containing "_" leads to a push. Every other case is
     * logged and returns SYSTEM_ERROR.
     */
    private BaseResponse<Object> editMediaComplete(JSONObject jsonObject) {
        String editMediaCompleteStr = JSONObject.toJSONString(jsonObject.getJSONObject("EditMediaComplete"));
        EditMediaCompleteDto editMediaCompleteDto= JSONObject.parseObject(editMediaCompleteStr, EditMediaCompleteDto.class);

        if(0==editMediaCompleteDto.getErrCode()&&"FINISH".equalsIgnoreCase(editMediaCompleteDto.getStatus())){

            String sessionContext=editMediaCompleteDto.getSessionContext();

            if(StringUtils.isNotEmpty(sessionContext)&&sessionContext.contains("_")){

                // For "B1_42", s[0] is "B1" and s[1] is "42". Both treatmentId and sessionId take
                // s[1], and any segments after the second are ignored.
                String[]s=sessionContext.split("_");
                String busiCode=s[0];
                String treatmentId=s[1];
                String sessionId=s[1];

                // The output fileId, type and URL come from the callback's Output block and are
                // pushed to the business side before the same vo is returned.
                IMEditMediaRespVo vo=new IMEditMediaRespVo(busiCode,
                        sessionId,
                        treatmentId,
                        editMediaCompleteDto.getOutput().getFileId(),
                        editMediaCompleteDto.getOutput().getFileType(),
                        editMediaCompleteDto.getOutput().getFileUrl()
                );

                //视频编辑完成推送
                imBusiPushService.editMediaCompletePushToBusiness(vo, BusiPushTypeEnum.MEDIA_EDIT);

                return BaseResponse.success(vo);

            }
        }

        log.info("回调==》视频编辑 未完成 editMediaCompleteDto:{}",editMediaCompleteDto);
        return BaseResponse.error(ErrorEnum.SYSTEM_ERROR,"视频编辑未完成");
    }


    /**
     * A null entity is replaced by a new one, which then receives the fileId and the TRANSCODE
     * type. The row is saved before the VOD request so that the transcode callback can find it
     * with selectByFileIdAndType. It stays saved even when the request returns null and this
     * method reports an error.
     */
    @Override
    public BaseResponse<Object> mediaTranscode(String fileId,ImMediaProcessEntity mediaProcessEntity) {
        if( null == mediaProcessEntity ){
            mediaProcessEntity = new ImMediaProcessEntity();
        }
        mediaProcessEntity.setFileId(fileId);
        mediaProcessEntity.setType(MediaProcessTypeEnum.TRANSCODE.getValue());
        mediaProcessService.save(mediaProcessEntity);
        if (processMediaReq(fileId) == null) {
            return BaseResponse.error("系统繁忙，请稍后重试");
        }
        return BaseResponse.success();
    }

    /**
     * Chooses between insert and update by whether id is null; an entity that already has an id is
     * updated in place.
     */
    @Override
    public BaseResponse<Object> save(ImMediaProcessEntity mediaProcessEntity){

        if(null == mediaProcessEntity){
            log.info("----save--ImMediaProcess入参为null");
            return BaseResponse.error( ErrorEnum.INVALID_PARAMETER );
        }

        if(null == mediaProcessEntity.getId()){
            log.info("新增ImMediaProcessEntity:{}", JSON.toJSONString(mediaProcessEntity));
            imMediaProcessMapper.insert(mediaProcessEntity);
        }
        else{
            log.info("更新mMediaProcessEntity:{}", JSON.toJSONString(mediaProcessEntity));
            imMediaProcessMapper.update(mediaProcessEntity);
        }


        return BaseResponse.success( );
    }

    /**
     * Walks every record returned by findAllAudioInfo. When the lookup by that record's session
     * and stream id returns null, it loads the media-process row by fileId, pushes it with the
     * flag set to true, and marks the mixed-flow row STATUS_PUSH. Otherwise it marks the row
     * STATUS_NO_PUSH. The fixed success message is returned however many records were pushed,
     * including none.
     */
    @Override
    public String uploadAudioMsg() {
        log.info("----uploadAudioMsg--方法开始");
        List<IMMixtedFlowEntity> imMixtedFlowEntities = imMixtedFlowMapper.findAllAudioInfo();
        log.info("----uploadAudioMsg--imMixtedFlowEntities:{}",imMixtedFlowEntities);
        imMixtedFlowEntities.forEach(s->{
            // 如果存在重复文件，只推首条记录
            IMMixtedFlowEntity imMixtedFlowEntity = imMixtedFlowMapper.selectByOneSessionAndStreamId(s.getSessionId(),s.getStreamId());
            log.info("----uploadAudioMsg--imMixtedFlowEntity:{}",imMixtedFlowEntity);
            if (imMixtedFlowEntity == null){
                ImMediaProcessEntity imMediaProcessEntity = imMediaProcessMapper.selectByFileId(s.getFileId());
                log.info("----uploadAudioMsg--imMediaProcessEntity:{}",imMediaProcessEntity);
                imBusiPushService.audioProcessPushToBusinessNew(imMediaProcessEntity, BusiPushTypeEnum.MEDIA_TRANSCODE,true);
                updateImMixtedFlowInfo(s.getFileId(), CallBackBusinessEnum.STATUS_PUSH.getValue());
            }else{
                updateImMixtedFlowInfo(s.getFileId(), CallBackBusinessEnum.STATUS_NO_PUSH.getValue());
            }
            log.info("----uploadAudioMsg--方法完成");
        });
        return "语音录播推送成功";
    }

    /**
     * Loads the mixed-flow row by fileId, sets its callback-business status and its update time as
     * a "yyyy-MM-dd HH:mm:ss" string, and writes the row back.
     */
    public void updateImMixtedFlowInfo(String fileId,String callBackBusiness){
        IMMixtedFlowEntity imMixtedFlow = imMixtedFlowMapper.findOneByFileId(fileId);
        log.info("----uploadAudioMsg--imMixtedFlow:{}",imMixtedFlow);
        imMixtedFlow.setCallBackBusiness(callBackBusiness);
        // A new formatter per call keeps the non-thread-safe SimpleDateFormat from being shared
        // between callers.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        imMixtedFlow.setUpdateDateTime(format.format(new Date()));
        imMixtedFlowMapper.update(imMixtedFlow);
    }

    /**
     * Builds a VodClient with the endpoint from ProjProperties and an empty region string, then
     * converts each IM file or stream info into its SDK counterpart. The output is fixed to
     * definition 20, class id 0, type mp4 and the given media name. Returns null for an
     * unrecognised input type or when the SDK throws; the exception is only logged.
     */
    private EditMediaResponse tencentEditMedia(IMTencentEditMedia imTencentEditMedia){

        // Stream input has no fileId to find the session's keys by: the default application's keys sign it.
        ImApplicationEntity apiSecret = imApplicationRepository.findAll().get(0);
        // When file infos are present, only the first file's fileId decides which keys are used.
        if(imTencentEditMedia.getImEditMediaFileInfo()!=null&&imTencentEditMedia.getImEditMediaFileInfo().size()>0){
            apiSecret=getApiSecretByfileId(imTencentEditMedia.getImEditMediaFileInfo().get(0).getFileId());
        }
        try {
            Credential cred = new Credential(apiSecret.getSecretId(), apiSecret.getSecretKey());
            HttpProfile httpProfile = new HttpProfile();
            httpProfile.setEndpoint(projProperties.getTxSdkHttpProfile());
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            VodClient client = new VodClient(cred, "", clientProfile);
            EditMediaRequest request = new EditMediaRequest();

            if("File".equalsIgnoreCase(imTencentEditMedia.getInputType())){

                List<IMEditMediaFileInfo> fileInfoList=imTencentEditMedia.getImEditMediaFileInfo();
                EditMediaFileInfo[]infos=new EditMediaFileInfo[fileInfoList.size()];
                for(int i=0;i<fileInfoList.size();i++){
                    IMEditMediaFileInfo fileInfo=fileInfoList.get(i);
                    EditMediaFileInfo editMediaFileInfo=new EditMediaFileInfo();
                    // Spring's BeanUtils copies readable properties to writable properties with
                    // the same name; SDK fields with no same-named source property stay unset.
                    BeanUtils.copyProperties(fileInfo,editMediaFileInfo);
                    infos[i]=editMediaFileInfo;
                }

                request.setFileInfos(infos);
                request.setInputType("File");

            }else if(STREAM.equalsIgnoreCase(imTencentEditMedia.getInputType())){

                List<IMEditMediaStreamInfo> streamInfoList=imTencentEditMedia.getImEditMediaStreamInfo();
                EditMediaStreamInfo[]streamInfos=new EditMediaStreamInfo[streamInfoList.size()];
                for(int i=0;i<streamInfoList.size();i++){
                    IMEditMediaStreamInfo streamInfo=streamInfoList.get(i);
                    EditMediaStreamInfo editMediaStreamInfo=new EditMediaStreamInfo();
                    BeanUtils.copyProperties(streamInfo,editMediaStreamInfo);
                    streamInfos[i]=editMediaStreamInfo;
                }

                request.setStreamInfos(streamInfos);
                request.setInputType(STREAM);

            }else {
                return null;
            }

            // The session context is echoed back by VOD in the EditMediaComplete callback, which
            // is how the edit is tied to its busiCode and treatment.
            request.setSessionContext(imTencentEditMedia.getSessionContext());
            request.setDefinition(20l);
            EditMediaOutputConfig config=new EditMediaOutputConfig();
            config.setClassId(0l);
            config.setMediaName(imTencentEditMedia.getMediaName());
            config.setType("mp4");

            request.setOutputConfig(config);

            log.info("请求腾讯视频编辑接口  转码拼接后的请求参数是:{}", JSONObject.toJSONString(request));
            EditMediaResponse response = client.EditMedia(request);

            return response;

        } catch (TencentCloudSDKException e) {
            log.info("请求腾讯视频编辑接口  异常:{}",e.getMessage()+"  Cause:"+e.getCause());
        }

        return null;
    }

    /**
     * Resolves keys for the file and submits a single transcode task with definition 20 for that
     * fileId. Returns the SDK response, or null when the SDK throws, in which case the request id
     * and exception are logged.
     */
    private ProcessMediaResponse processMediaReq(String fileId) {

        log.info("-----视频回调后  发起转码请求-----云点播转码的文件id是:{}", fileId);

        ProcessMediaResponse resp = null;

        ImApplicationEntity secret = getApiSecretByfileId(fileId);

        try {
            Credential cred = new Credential(secret.getSecretId(), secret.getSecretKey());
            HttpProfile httpProfile = new HttpProfile();
            httpProfile.setEndpoint(projProperties.getTxSdkHttpProfile());
            ClientProfile clientProfile = new ClientProfile();
            clientProfile.setHttpProfile(httpProfile);
            VodClient client = new VodClient(cred, "", clientProfile);
            ProcessMediaRequest processMediaRequest = new ProcessMediaRequest();

            processMediaRequest.setFileId(fileId);
            MediaProcessTaskInput mediaProcessTaskInput = new MediaProcessTaskInput();
            TranscodeTaskInput[] transcodeTaskInputs = new TranscodeTaskInput[1];
            TranscodeTaskInput transcodeTaskInput = new TranscodeTaskInput();
            transcodeTaskInput.setDefinition(20l);
            transcodeTaskInputs[0] = transcodeTaskInput;
            mediaProcessTaskInput.setTranscodeTaskSet(transcodeTaskInputs);
            processMediaRequest.setMediaProcessTask(mediaProcessTaskInput);

            String params = JSONObject.toJSONString(processMediaRequest);
            log.info("云点播转码拼接后的请求参数是:{}", params);
            // 返回的resp是一个ProcessMediaResponse的实例，与请求对象对应
            resp = client.ProcessMedia(processMediaRequest);
            log.info("视频转码腾讯返回的信息是:{}", JSON.toJSONString(resp));
        } catch (TencentCloudSDKException e) {
            log.error(e.getRequestId(), e);
        }
        return resp;
    }




    /**
     * 任务流状态变更回调（status字段为FINISH时，TaskInput和TaskOutput字段有意义；status为PROCESSING时，Progress字段有意义）
     */
    private void procedureStateChanged(JSONObject jsonObject) {

        // Parses ProcedureStateChangeEvent as an SDK ProcedureTask. Only a FINISH status with a
        // non-null result set goes on; everything else is logged and dropped.
        log.info("进入云点播回调,回调信息是:{}", jsonObject.toJSONString());
        String eventType = jsonObject.getString("EventType");
        String procedureTaskStr = JSONObject.toJSONString(jsonObject.getJSONObject("ProcedureStateChangeEvent"));
        ProcedureTask procedureTask = JSONObject.parseObject(procedureTaskStr, ProcedureTask.class);

        // The event type was already checked by callbackProcessVideo, so in practice only the
        // status and result-set conditions filter here.
        if ("ProcedureStateChanged".equalsIgnoreCase(eventType)
                && "FINISH".equalsIgnoreCase(procedureTask.getStatus())
                && procedureTask.getMediaProcessResultSet() != null) {
            log.info("======>确认是视频转码回调");

            String fileId = procedureTask.getFileId();
            // A fileId with no mixed-flow rows in this environment is forwarded to the test
            // environment instead of being processed here.
            List<IMMixtedFlowEntity> list = mixtedFlowRepository.selectByFileId(fileId);
            if (null == list || list.size() == 0) {
                /*
                 * 本环境无对应的混流记录时，不做处理，将回调数据转发到测试环境的IM
                 */
                toTestAsyncPool.execute(() -> procedureStateChangedtotest(jsonObject));
                return;
            }

            MediaProcessTaskResult[] mediaProcessTaskResults = procedureTask.getMediaProcessResultSet();

            // Starts empty and is filled only from a stored transcode row. If no result succeeds
            // or no row is found, the push at the end receives an entity with no fields set.
            // busiPushType stays null when no result has the transcode type.
            ImMediaProcessEntity mediaProcessEntity = new ImMediaProcessEntity();
            BusiPushTypeEnum busiPushType = null;
            for (MediaProcessTaskResult mediaProcessTaskResult : mediaProcessTaskResults) {

                // 视频转码
                if (MediaProcessTypeEnum.TRANSCODE.getDesc().equalsIgnoreCase(mediaProcessTaskResult.getType())) {
                    busiPushType = BusiPushTypeEnum.MEDIA_TRANSCODE;
                    MediaProcessTaskTranscodeResult mediaProcessTaskTranscodeResult = mediaProcessTaskResult.getTranscodeTask();

                    if ("SUCCESS".equalsIgnoreCase(mediaProcessTaskTranscodeResult.getStatus())) {
                        String videoUrl = mediaProcessTaskTranscodeResult.getOutput().getUrl();
                        Long size = mediaProcessTaskTranscodeResult.getOutput().getSize();
                        // longValue drops any fraction, for example 12.8 becomes 12.
                        Long duration = mediaProcessTaskTranscodeResult.getOutput().getDuration().longValue();

                        //保存转码视频
                        ImMediaProcessEntity entity = imMediaProcessMapper.selectByFileIdAndType(fileId,
                                MediaProcessTypeEnum.TRANSCODE.getValue());
                        if ( null != entity ){
                            // Copying the stored row first keeps its id and other columns, so the
                            // update below changes only the URL, size and duration.
                            BeanUtils.copyProperties(entity, mediaProcessEntity);
                            mediaProcessEntity.setVideoUrl(videoUrl);
                            mediaProcessEntity.setSize(size);
                            mediaProcessEntity.setDuration(duration);
                            imMediaProcessMapper.update(mediaProcessEntity);
                        }
                        // The first successful transcode result ends the loop, and later results
                        // are ignored. Failed transcode results do not break, so the loop keeps
                        // looking.
                        break;
                    }
                }

            }

            imBusiPushService.mediaProcessPushToBusiness(mediaProcessEntity, busiPushType);
        }
    }



    /**
     * 根据fileId 查找会话成员账号，查找对应应用的密钥对，取不到时使用默认配置
     *
     * @param fileId fileId
     * @return
     */
    private ImApplicationEntity getApiSecretByfileId(String fileId) {
        // Follows fileId to the first mixed-flow row's sessionId, then to the first member of that
        // session, the member's account, and the app code taken after "*" in the SDK account. For
        // example "u7*appA" gives "appA", which selects the application whose keys are used. Any
        // exception along the way, such as an account with no "*" making index 1 out of range,
        // falls back to the first application. Keys that are still empty are then copied from that
        // first application.
        ImApplicationEntity applicationEntity = new ImApplicationEntity();
        try {
            List<IMMixtedFlowEntity> list = mixtedFlowRepository.selectByFileId(fileId);

            if (list != null && list.size() > 0) {
                String sessionId = list.get(0).getSessionId();
                List<ImMemberEntity> memberEntities = imMemberRepository.findBySessionId(sessionId);
                if (memberEntities != null && memberEntities.size() > 0) {
                    Optional<ImAccountEntity> accountEntityOptional = imAccountRepository.findById(memberEntities.get(0).getAccountId());
                    if (accountEntityOptional.isPresent()) {
                        ImAccountEntity imAccountEntity = accountEntityOptional.get();
                        // The asterisk is escaped because split takes a regular expression.
                        String appcode = imAccountEntity.getSdkAccount().split("\\*")[1];
                        ImApplicationEntity app = imApplicationRepository.findByAppCode(appcode);

                        if (app != null && StringUtils.isNotEmpty(app.getSecretId()) && StringUtils.isNotEmpty(app.getSecretKey())) {
                            String secretId = app.getSecretId();
                            String secretKey = app.getSecretKey();
                            if (StringUtils.isNotEmpty(secretId) && StringUtils.isNotEmpty(secretKey)) {
                                applicationEntity.setSecretId(secretId);
                                applicationEntity.setSecretKey(secretKey);
                            }
                        }
                    }

                }
            }
        } catch (Exception e) {
            log.info("获取腾讯api接口访问秘钥 e:" + e);
            applicationEntity = imApplicationRepository.findAll().get(0);
        }
        // Covers lookups that found no row, member, account or app with keys, where the new entity
        // still has empty keys.
        if (StringUtils.isEmpty(applicationEntity.getSecretId()) || StringUtils.isEmpty(applicationEntity.getSecretKey())) {
            log.info("获取腾讯api接口访问秘钥 获取失败，取默认配置");
            ImApplicationEntity entity = imApplicationRepository.findAll().get(0);

            applicationEntity.setSecretId(entity.getSecretId());
            applicationEntity.setSecretKey(entity.getSecretKey());
        }
        log.info("---SecretId:{}", applicationEntity.getSecretId());
        return applicationEntity;
    }


    /**
     * 任务流处理状态回调转发至测试环境IM
     * @param object 转发内容
     */
    private void procedureStateChangedtotest(JSONObject object){
        // Looks up the push config with type "transcodeToTest" and busiCode "im_test", and
        // forwards only when it exists with status ON. The URL is domain + "/cloud" + uri, so
        // domain "D" and uri "/cb" give "D/cloud/cb". The callback JSON is posted unchanged and
        // the response is only logged.
        IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode("transcodeToTest" , "im_test");
        if( null != configEntity && BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())) {
            String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
            log.info("任务流处理回调转发至测试环境IM,请求params:{}",object.toJSONString());
            String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);
            log.info("任务流处理回调转发至测试环境IM 响应={}",result);
        }

    }


}
