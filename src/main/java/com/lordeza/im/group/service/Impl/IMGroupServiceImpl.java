/*
 * Creates and maintains chat groups on a remote IM REST service and keeps them mirrored in local
 * session, member, account and sig tables. creatGroup opens a session and registers each requested
 * member's account, sig and member row. It then pushes the accounts remotely, creates the remote
 * group, mutes members and schedules a member check. It also generates stream ids for some
 * business codes and builds a combined group avatar. optMember and optAuth fetch the session
 * through imSessionService.findMaxRoomNumAndSave and compare the request with the stored member
 * rows before calling the add, delete or mute endpoints. Each endpoint URL built here comes from
 * createPostTencentUrl, and replies are parsed with fastjson into objects carrying ActionStatus
 * and ErrorInfo.
 */
package com.lordeza.im.group.service.Impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.config.ProjProperties;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.group.service.IMGroupService;
import com.lordeza.im.group.vo.creatgroup.IMCreatGroupRspVO;
import com.lordeza.im.group.vo.creatgroup.IMForbidSendMsgReqVO;
import com.lordeza.im.group.vo.member.TxAddMemberReqVO;
import com.lordeza.im.group.vo.member.TxAddMemberRspVO;
import com.lordeza.im.group.vo.member.TxDelMemberReqVO;
import com.lordeza.im.group.vo.member.TxMemReqVO;
import com.lordeza.im.pojo.IMGroupDestroyVO;
import com.lordeza.im.pojo.bo.CheckGroupMembersBO;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.bo.TencentBaseRsp;
import com.lordeza.im.pojo.dto.AutoGenerationStreamidDTO;
import com.lordeza.im.pojo.entity.IMLiveApplicationEntity;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.IMProductTypeEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.vo.IMChangeMemVO;
import com.lordeza.im.pojo.vo.IMChangeMemberReqVO;
import com.lordeza.im.pojo.vo.IMCreatGroupMemVO;
import com.lordeza.im.pojo.vo.IMCreatGroupReqVO;
import com.lordeza.im.pojo.vo.IMCreateGroupRspVO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberManagerVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMGroupMemberVO;
import com.lordeza.im.pojo.vo.IMOptSpeakMemVO;
import com.lordeza.im.pojo.vo.IMOptSpeakReqVO;
import com.lordeza.im.pojo.vo.ImGroup;
import com.lordeza.im.pojo.vo.TencentMembersVO;
import com.lordeza.im.repository.IMLiveApplicationRepository;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.IMProductTypeRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.dao.IMMsgDao;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.task.AsyncTask;
import com.lordeza.im.util.DateTimeUtil;
import com.lordeza.im.util.HeadImageUtil;
import com.lordeza.im.util.MD5Utils;
import com.lordeza.im.util.RandomUtil;
import com.lordeza.im.util.RestTemplateUtils;
import com.lordeza.im.util.oss.OssManageUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Keeps no per-request data in fields: every working list and map is a local of the calling
 * method, so concurrent calls on this singleton bean share only the injected collaborators.
 */
@Service
public class IMGroupServiceImpl implements IMGroupService {

    private static final Logger log = LoggerFactory.getLogger(IMGroupServiceImpl.class);

    /**
     * Group type for which creatGroup sends no MemberList to the remote create call; the members
     * are still stored locally, pushed and possibly muted.
     */
    public static final String GROUP_TYPE = "AVChatRoom";
    @Autowired
    private ProjProperties properties;

    @Autowired
    private ImSessionRepository imSessionRepository;

    @Autowired
    private ImMemberRepository imMemberRepository;

    @Autowired
    private ImApplicationRepository imApplicationRepository;

    @Autowired
    private ImAccountRepository imAccountRepository;

    @Autowired
    @Lazy
    private IMSessionService imSessionService;

    @Autowired
    private IMPushAccountService imPushAccountService;

    @Autowired
    private IMSigService sigService;

    @Autowired
    private IMAccountService imAccountService;

    @Autowired
    private AsyncTask asyncTask;

    @Autowired
    private IMLiveApplicationRepository liveAppRepository;

    @Autowired
    private IMMixtedFlowRepository mixtedFlowRepository;

    /**
     * Second injection of the account repository type; only autoGenerationStreamid reads through
     * this field, while optMember uses imAccountRepository.
     */
    @Autowired
    private ImAccountRepository accountRepository;

    /**
     * Second injection of the application repository type, used only by autoGenerationStreamid;
     * the other methods look applications up through imApplicationRepository.
     */
    @Autowired
    private ImApplicationRepository appRepository;

    @Autowired
    private IMProductTypeRepository productTypeRepository;

    @Autowired
    private IMMsgDao imMsgDao;

    @Autowired
    private ImSessionRepository sessionRepository;

    /**
     * Log template whose {} placeholder receives the appCode that findByAppCode did not resolve.
     */
    private static final String FIND_EMPTY = "根据编码[{}]查询应用时为空!";
    private static final String SET_STOP_SPEAK = "设置禁言异常!";
    private static final String GROUP_ID = "GroupId";
    private static final String ADD_GROUP_ERROR = "添加群组成员异常！";

    /**
     * Returns IMCreateGroupRspVO with groupId, roomNum, sessionId and headsUrl on success. Every
     * remote failure in the create or mute step returns an error response without undoing the
     * session, account, sig or member rows written earlier in the call.
     */
    @Override
    public BaseResponse<IMCreateGroupRspVO> creatGroup(IMCreatGroupReqVO reqVO) {

        log.info("创建群组 请求参数IMCreatGroupReqVO：{}", JSON.toJSONString(reqVO));

        // Only the case where both are null is rejected; a request with members but no ImGroup
        // gets a default Public group, and one with ImGroup but no members creates an empty group.
        if (reqVO.getImGroup() == null && reqVO.getMembers() == null) {
            log.error("创建群组 请求参数错误 ImGroup 和 Members 不能同时为空");
            return BaseResponse.error("非法参数 ImGroup 和 Members 不能同时为空");
        }

        String busiCode = reqVO.getBusiCode();
        List<IMCreatGroupMemVO> members = reqVO.getMembers();
        // String.valueOf on a null object yields the text "null", which is then stored as the
        // treatment id in the session.
        String treatmentId = String.valueOf(reqVO.getTreatmentId());

        //开启群聊，保存session
        IMSaveSessionBO bo = new IMSaveSessionBO(busiCode, treatmentId, reqVO.getCreateUser(), "2");
        // The returned session's id keys every member row saved below, and its groupId stays unset
        // until the remote create succeeds further down.
        ImSessionEntity session = imSessionService.findMaxRoomNumAndSave(bo);
        log.info("创建群组 新建会话并保存：{}", session.toString());

        //定义变量
        String sessionId = session.getId();
        List<String> forbidAccounts = new ArrayList<>();
        List<TencentMembersVO> txMembersList = new ArrayList<>();
        List<String> pushAccount2Tencent = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        // Single-entry maps under the keys "app" and "appId" act as mutable holders, because the
        // lambdas below cannot reassign ordinary local variables.
        Map<String, ImApplicationEntity> mapApp = new HashMap<>(16);
        Map<String, String> mapId = new HashMap<>(16);
        String appKey = "app";
        String appIdKey = "appId";


        //如果成员不为空,保存成员信息
        if (members != null) {
            // Collectors.groupingBy builds a HashMap, so appCodes are visited in hash order, not
            // request order. With members from apps X and Y, whichever key iterates first becomes
            // the "first" application used for the push and the remote calls.
            Map<String, List<IMCreatGroupMemVO>> map = members.stream().collect(Collectors.groupingBy(IMCreatGroupMemVO::getAppCode));

            map.forEach((key,value)->{

                //根据appCode查询应用
                ImApplicationEntity application = imApplicationRepository.findByAppCode(key);
                // Unknown appCode: the return only leaves this lambda, so every member under that
                // code is dropped from storage, push and group creation while the other app groups
                // continue.
                if (application == null) {
                    log.error(FIND_EMPTY, key);
                    return;
                }

                //记录首个应用，用于创建群组之后检查成员
                if (mapApp.isEmpty()) {
                    mapApp.put(appKey, application);
                    mapId.put(appIdKey, application.getId());
                }


                List<IMCreatGroupMemVO> memReqList = value;
                memReqList.stream().forEach(mem -> {
                    TencentMembersVO txtMembersVO = new TencentMembersVO();

                    String userId = mem.getUserId();
                    String appCode = mem.getAppCode();
                    String formNick = mem.getPerName();
                    String headLogo = mem.getHeadLogo();
                    // Only non-empty head logos are collected; getHeadsUrl later combines them
                    // into the group avatar.
                    if (StringUtils.isNotEmpty(headLogo)){
                        urls.add(headLogo);
                    }
                    String appId = application.getId();

                    //保存account
                    IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, appCode, userId, formNick, headLogo);
                    log.info("保存account：{}", accountBO.toString());
                    // Yields the member's local account and its sdkAccount, which is the identity
                    // used in every remote member list and mute list below.
                    ImAccountEntity accountEntity = imAccountService.saveOrQueryAccount(accountBO);
                    String accountId = accountEntity.getId();
                    String sdkAccount = accountEntity.getSdkAccount();

                    //保存sig
                    IMSaveSigBO sigBO = new IMSaveSigBO(application.getAppSdkId(), application.getAppSdkKey(), sdkAccount, accountId);
                    log.info("保存sig：{}", sigBO.toString());
                    sigService.saveSig(sigBO);

                    //保存群组成员信息
                    ImMemberEntity member = new ImMemberEntity();
                    member.setSessionId(sessionId);
                    member.setAccountId(accountId);
                    member.setTalkPermiss(mem.getPermission());
                    log.info("保存member：{}", member.toString());
                    // Each member row is flushed as soon as it is built, so rows exist before the
                    // remote group is created; talkPermiss copies the request permission verbatim.
                    imMemberRepository.saveAndFlush(member);

                    //记录sdkAccount账号，用于推送账号到腾讯
                    pushAccount2Tencent.add(sdkAccount);

                    //创建腾讯云群组，获取群组成员设置为MemberAccount属性
                    txtMembersVO.setMemberAccount(sdkAccount);
                    txMembersList.add(txtMembersVO);

                    //如果为禁言设置，添加到禁言集合
                    if ("0".equals(mem.getPermission())) {
                        forbidAccounts.add(sdkAccount);
                    }

                });
            });


            // All collected sdkAccounts are pushed in one call under the first application's
            // AppSdkId, even when members came from several applications.
            if (!pushAccount2Tencent.isEmpty()) {

                log.info("创建群组 上传成员账号到腾讯云：{}", pushAccount2Tencent);
                imPushAccountService.pushAccount(mapApp.get(appKey).getAppSdkId(), pushAccount2Tencent);
            }

        }

        //保存的app存在
        if (reqVO.getImGroup() != null && reqVO.getImGroup().getAppCode() != null) {
            ImApplicationEntity application = imApplicationRepository.findByAppCode(reqVO.getImGroup().getAppCode());
            if (Objects.isNull(application)) {
                log.error(FIND_EMPTY, reqVO.getImGroup().getAppCode());
            }
            mapApp.put(appKey, application);
            mapId.put(appIdKey, Objects.isNull(application) ? "" : application.getId());
        }

        //如果为聊天室，将成员列表设置清空,不保存
        if (Objects.nonNull(reqVO.getImGroup()) && GROUP_TYPE.equals(reqVO.getImGroup().getGroupType())) {
            txMembersList.clear();
        }

        //请求创建群组
        try {
            IMCreatGroupRspVO rsp;
            // The caller's group settings are used only when both groupType and appCode are
            // present; otherwise txCreateGroup gets null and builds a Public group with a random
            // name.
            if (reqVO.getImGroup() != null && reqVO.getImGroup().getGroupType() != null && reqVO.getImGroup().getAppCode() != null) {
                log.info("腾讯云创建群组会话 ===群组类型：{}===", reqVO.getImGroup().getGroupType());
                rsp = txCreateGroup(reqVO.getImGroup(), mapApp.get(appKey), txMembersList);
            } else {
                rsp = txCreateGroup(null, mapApp.get(appKey), txMembersList);
            }
            // A null rsp means the remote call returned an empty body; a FAIL status passes the
            // remote ErrorInfo back to the caller unchanged.
            if (rsp == null) return BaseResponse.error("向腾讯云请求创建群组时失败,需重试!");
            if ("FAIL".equalsIgnoreCase(rsp.getActionStatus()))
                return BaseResponse.error(rsp.getErrorInfo());

            //创建群组成功，保存会话信息
            session.setGroupId(rsp.getGroupId());
            imSessionRepository.saveAndFlush(session);

        } catch (Exception e) {
            log.error("创建群组异常：{}", e);
            return BaseResponse.error("创建群组异常!");
        }



        //设置禁言
        if (!forbidAccounts.isEmpty()) {
            IMForbidSendMsgReqVO forbidReqVO = new IMForbidSendMsgReqVO();
            forbidReqVO.setGroupId(session.getGroupId());
            forbidReqVO.setMembersAccount(forbidAccounts);
            // Fixed ShutUpTime 172800, the same value optMember and optAuth send when muting;
            // optAuth sends 0 to lift a mute.
            forbidReqVO.setShutUpTime(172800);
            try {
                TencentBaseRsp baseRsp = txForbid(mapApp.get(appKey), forbidReqVO);
                if (baseRsp == null) return BaseResponse.error("设置禁言失败!");
                if ("FAIL".equalsIgnoreCase(baseRsp.getActionStatus()))
                    return BaseResponse.error(baseRsp.getErrorInfo());
            } catch (Exception e) {
                return BaseResponse.error(SET_STOP_SPEAK);
            }
        }

        //发送任务
        asyncTask.checkMembers(new CheckGroupMembersBO(sessionId, session.getGroupId(),mapId.get(appIdKey)));

        //返回群组session信息

        IMCreateGroupRspVO rspBusiness = new IMCreateGroupRspVO();
        rspBusiness.setGroupId(session.getGroupId());
        rspBusiness.setRoomNum(session.getRoomNum());
        rspBusiness.setSessionId(sessionId);

        // 创建群组 远程教学，远程会议
        try {
            // For these three business codes a stream id is generated for the creator. ZXZX always
            // uses the fixed doctor appCode, while the other two read ImGroup's appCode, so a
            // missing ImGroup throws here and is only logged.
            if (BusiCodeEnum.YCJX.getBusiCodeEnumValue().equalsIgnoreCase(busiCode) ||
                    BusiCodeEnum.YCHY.getBusiCodeEnumValue().equalsIgnoreCase(busiCode) ||
                    BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(busiCode)) {
                AutoGenerationStreamidDTO dto = new AutoGenerationStreamidDTO();
                if(BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(busiCode)){
                    dto.setAppCode("EHOS_DOCTOR");//在线诊疗固定使用医生端appCode
                }else {
                    dto.setAppCode(reqVO.getImGroup().getAppCode());
                }

                dto.setUserId(reqVO.getCreateUser());
                dto.setBusiCode(busiCode);
                dto.setGroupId(session.getGroupId());
                dto.setRoomNum(session.getRoomNum());
                dto.setSessionId(sessionId);
                // The call goes through this and not the Spring proxy, so @Async does not apply
                // and the stream id is produced synchronously before the response is built.
                String streamid = autoGenerationStreamid(dto);
                log.info("远程教学/会议创建房间号,生成streamID:{}", streamid);
            }
        } catch (Exception e) {
            log.error("远程教学/会议创建房间号，异常 " + e.getMessage());
        }

        // 在线诊疗为每个成员生成streamID
        try {
            // ZXZX also generates one stream id per requested member; an exception for one member
            // ends forEach, so later members get none, and the catch only logs it.
            if (BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equalsIgnoreCase(busiCode)) {
                members.stream().forEach(member -> {
                    AutoGenerationStreamidDTO dto = new AutoGenerationStreamidDTO();
                    dto.setAppCode(member.getAppCode());
                    dto.setUserId(member.getUserId());
                    dto.setBusiCode(busiCode);
                    dto.setGroupId(session.getGroupId());
                    dto.setRoomNum(session.getRoomNum());
                    dto.setSessionId(sessionId);
                    String streamid = autoGenerationStreamid(dto);
                    log.info("在线诊疗生成streamID:{}", streamid);
                });
            }
        } catch (Exception e) {
            log.error("在线诊疗生成streamID异常:{} ", e.getMessage());
        }

        //返回群组头像
        String headsUrl = getHeadsUrl(urls, rspBusiness);
        rspBusiness.setHeadsUrl(headsUrl);
        //保存群组名称和群组logo
        if (null != reqVO.getImGroup() && StringUtils.isNotEmpty(reqVO.getImGroup().getGroupName())){
            session.setGroupName(reqVO.getImGroup().getGroupName());
        }
        // The group logo is always overwritten with headsUrl, while the name changes only when a
        // non-empty name was sent; this second saveAndFlush stores both on the session saved after
        // creation.
        session.setGroupLogo(headsUrl);
        imSessionRepository.saveAndFlush(session);
        return BaseResponse.success(rspBusiness);

    }


    /*
     * @Description 合成成员头像并上传到oss，返回文件地址；失败时返回默认头像地址
     **/
    private String getHeadsUrl(List<String> urls, IMCreateGroupRspVO rspBusiness) {
        // Default avatar returned unless a combined image is uploaded successfully.
        String logurl = "http://group-logo.example/2019/0/25/1548382195565_a8f889794b454136ac0de6341fc1f52d.png";
        try {
            if (null != urls && urls.size() > 0) {
                //合成图片流
                ByteArrayOutputStream byteArrayOutputStream = HeadImageUtil.getCombinationOfHead(urls);
                //设置上传的文件夹
                String rootDir = DateTimeUtil.getYear(new Date()) + "/" + (DateTimeUtil.getMonth(new Date()) + 1) +
                        "/" + DateTimeUtil.getDayOfMonth(new Date());
                // Wraps the combined image bytes as an in-memory multipart file named temp.jpg
                // with an empty content type, since OssManageUtil.uploadFile takes a
                // MultipartFile.
                MultipartFile multipartFile = new MockMultipartFile("temp.jpg", "temp.jpg", "", new ByteArrayInputStream(byteArrayOutputStream.toByteArray()));
                Map<String, Object> map = OssManageUtil.uploadFile(rootDir, multipartFile);
                if (null != map && map.size() > 0) {
                    // If the result map lacks "urlpath", toString throws, the exception is caught
                    // below, and the default logo is kept.
                    String picDir = map.get("urlpath").toString();
                    if (picDir != null && !"".equals(picDir)) {
                        logurl = picDir;
                    }
                }
            }
        } catch (Exception e) {
            log.info("======图片合成失败=======", e);

        }
        return logurl;
    }

    /**
     * Builds the create_group request body from imGroup, or from defaults when imGroup is null.
     * Returns null on an empty response, otherwise the parsed reply whose ActionStatus and GroupId
     * creatGroup checks.
     */
    private IMCreatGroupRspVO txCreateGroup(ImGroup imGroup, ImApplicationEntity application, List<TencentMembersVO> txMembersList) {

        log.info("创建群组 创建腾讯云群组会话 imGroup：{}; application:{}; txMembersList:{}", imGroup, application, txMembersList);

        // The endpoint path is appended to the configured base URL; the log lines print this
        // unsigned URL, not the signed one with usersig in its query.
        String TX_CREATE_GROUP = properties.getTencentImUrl().concat("/v4/group_open_http_svc/create_group");
        String creatUrl = createPostTencentUrl(TX_CREATE_GROUP, application);
        log.info("腾讯云群组url:{}", TX_CREATE_GROUP);
        JSONObject jsonObject = new JSONObject();
        if (imGroup != null) {
            if (imGroup.getGroupName() != null) {
                jsonObject.put("Name", imGroup.getGroupName());
            } else {
                // A group without a name gets an eight-character random name from RandomUtil, here
                // and in the default branch below.
                jsonObject.put("Name", RandomUtil.getRandom8Length());
            }
            jsonObject.put("Type", imGroup.getGroupType());

            if (imGroup.getOwnerAccount() != null) {
                jsonObject.put("Owner_Account", imGroup.getOwnerAccount());
            }
            if (imGroup.getIntroduction() != null) {
                jsonObject.put("Introduction", imGroup.getIntroduction());
            }
            if (imGroup.getNotification() != null) {
                jsonObject.put("Notification", imGroup.getNotification());
            }
            if (imGroup.getFaceUrl() != null) {
                jsonObject.put("FaceUrl", imGroup.getFaceUrl());
            }
            if (imGroup.getApplyJoinOption() != null) {
                jsonObject.put("ApplyJoinOption", imGroup.getApplyJoinOption());
            }
            // A MaxMemberCount of 0 is treated like null, so the field is left out of the request.
            if (imGroup.getMaxMemberCount() != null && imGroup.getMaxMemberCount() != 0) {
                jsonObject.put("MaxMemberCount", imGroup.getMaxMemberCount());
            }
        } else {
            jsonObject.put("Name", RandomUtil.getRandom8Length());
            jsonObject.put("Type", "Public");
        }

        // MemberList is sent only when non-empty, which is always the case for AVChatRoom because
        // creatGroup clears the list for that type.
        if (txMembersList != null && txMembersList.size() > 0) {
            List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
            txMembersList.stream().forEach(m -> {
                JSONObject mem = new JSONObject();

                mem.put("Member_Account", m.getMemberAccount());

                jsonObjectList.add(mem);
            });
            jsonObject.put("MemberList", jsonObjectList);
        }

        String createResult = RestTemplateUtils.post(creatUrl, jsonObject, MediaType.APPLICATION_JSON_UTF8);
        log.info("请求URL ---{} ,请求数据---{},腾讯云创建群组返回信息---{}", TX_CREATE_GROUP, JsonUtils.convertObject(jsonObject), createResult);
        // An empty body is mapped to null so that creatGroup can tell "no reply" apart from a FAIL
        // reply.
        if (StringUtils.isEmpty(createResult)) return null;
        return JSON.parseObject(createResult, IMCreatGroupRspVO.class);
    }


    /**
     * Sends forbid_send_msg for the given accounts; the ShutUpTime comes from the caller, a
     * positive value to mute and 0 to unmute. Returns null on an empty body.
     */
    private TencentBaseRsp txForbid(ImApplicationEntity application, IMForbidSendMsgReqVO reqVO) {

        String TX_FORBID_SEND_MSG = properties.getTencentImUrl().concat("/v4/group_open_http_svc/forbid_send_msg");
        String forbidUrl = createPostTencentUrl(TX_FORBID_SEND_MSG, application);
        log.info("腾讯云设置禁言url:{}", TX_FORBID_SEND_MSG);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GROUP_ID, reqVO.getGroupId());
        jsonObject.put("Members_Account", reqVO.getMembersAccount());
        jsonObject.put("ShutUpTime", reqVO.getShutUpTime());

        String forbidResult = RestTemplateUtils.post(forbidUrl, jsonObject, MediaType.APPLICATION_JSON_UTF8);
        log.info("请求的url---{},请求的数据---{}，设置禁言腾讯云返回信息---{}", TX_FORBID_SEND_MSG, JsonUtils.convertObject(jsonObject), forbidResult);
        if (StringUtils.isEmpty(forbidResult)) return null;
        return JSON.parseObject(forbidResult, TencentBaseRsp.class);
    }

    /**
     * 新增，删除群组成员
     */

    @Override
    public BaseResponse<Object> optMember(IMChangeMemberReqVO reqVO) {

        // Applies ADD and DEL entries from the request to the stored session members and to the
        // remote group, then mutes newly added members whose permission is "0". Each remote
        // failure returns an error at once and skips the later steps.
        String busiCode = reqVO.getBusiCode();
        String treatmentId = String.valueOf(reqVO.getTreatmentId());
        List<IMChangeMemVO> memReqList = reqVO.getMembers();
        ImSessionEntity session = null;

        // session starts as null, so the lookup always runs; an empty createUser is passed because
        // this path only needs the existing or newly created session.
        if (session == null) {
            IMSaveSessionBO sessionBO = new IMSaveSessionBO(busiCode, treatmentId, "", "2");
            session = imSessionService.findMaxRoomNumAndSave(sessionBO);
        }

        // Snapshot of the stored members, loaded once; it is used to skip ADD entries that are
        // already members and to find the rows for DEL entries, and members added in this call are
        // not in it.
        List<ImMemberEntity> members = imMemberRepository.findBySessionId(session.getId());
        List<ImMemberEntity> addMembers = new ArrayList<>();
        List<ImMemberEntity> delMembers = new ArrayList<>();
        List<TxMemReqVO> addSdkAccount = new ArrayList<>();
        List<String> delSdkAccount = new ArrayList<>();
        List<String> pushAccount = new ArrayList<>();
        List<String> forbidAccounts = new ArrayList<>();

        Map<String, ImApplicationEntity> map = new HashMap<>(16);
        String appKey = "app";

        // Entries are split by actionType; keys other than ADD and DEL are only logged. A null
        // actionType makes groupingBy throw, because it rejects null keys.
        Map<String, List<IMChangeMemVO>> mapByActionType = memReqList.stream().collect(Collectors.groupingBy(IMChangeMemVO::getActionType));
        ImSessionEntity finalSession = session;
        mapByActionType.forEach((Key, Value) -> {
            if ("ADD".equals(Key)) {  //新增成员
                Map<String, List<IMChangeMemVO>> mapByAppCode = Value.stream().collect(Collectors.groupingBy(IMChangeMemVO::getAppCode));
                mapByAppCode.forEach((Keys, Values) -> {
                    String appCode = Keys;
                    ImApplicationEntity application = imApplicationRepository.findByAppCode(appCode);
                    if (application == null) {
                        log.info(FIND_EMPTY, appCode);
                        return;
                    }

                    // The first application resolved, across both ADD and DEL groups in HashMap
                    // order, signs every remote call and the account push below.
                    if (map.isEmpty()) {
                        map.put(appKey, application);
                    }

                    String appId = application.getId();
                    List<IMChangeMemVO> memReqVOList = Values;
                    memReqVOList.stream().forEach(mem -> {
                        //查询userId
                        String userId = mem.getUserId();
                        String formNick = mem.getFromNick();
                        String headLogo = mem.getHeadLogo();

                        //获取id，sdkAccount
                        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, appCode, userId, formNick, headLogo);
                        // saveOrQueryAccount creates the account if it is missing, so ADD entries
                        // can register users who have never used the application.
                        ImAccountEntity account = imAccountService.saveOrQueryAccount(accountBO);
                        String sdkAccount = account.getSdkAccount();
                        // The sdkAccount is queued for the push before the duplicate check, so
                        // existing members are pushed again as well.
                        pushAccount.add(sdkAccount);

                        // Counts stored rows with the same accountId; any match skips this entry,
                        // which avoids a second member row for the same account.
                        long check = members.stream().filter(me -> {
                            String checkAccountId = me.getAccountId();
                            if (checkAccountId.equals(account.getId())) return true;
                            return false;
                        }).count();

                        if (check != 0) {
                            log.info("该sessionID -- {} 下成员列表中已存在该账号 -- {} ,不执行新增操作! ", finalSession.getId(), sdkAccount);
                            return;
                        }

                        //保存成员信息
                        ImMemberEntity member = new ImMemberEntity();
                        member.setSessionId(finalSession.getId());
                        member.setAccountId(account.getId());
                        member.setDoctorId(mem.getDoctorId());
                        member.setPatientId(mem.getPatientId());
                        member.setTalkPermiss(mem.getPermission());
                        member.setPatIdCard(mem.getPatIdCardNo());
                        // Rows are collected here and saved in one saveAll after every entry has
                        // been processed.
                        addMembers.add(member);

                        //保存腾讯云成员
                        TxMemReqVO txMemReqVO = new TxMemReqVO();
                        txMemReqVO.setMemberAccount(sdkAccount);
                        addSdkAccount.add(txMemReqVO);

                        //判断禁言状态
                        if ("0".equals(mem.getPermission())) {
                            forbidAccounts.add(sdkAccount);
                        }
                    });

                });
            } else if ("DEL".equals(Key)) { //删除成员

                Map<String, List<IMChangeMemVO>> mapByAppCode = Value.stream().collect(Collectors.groupingBy(IMChangeMemVO::getAppCode));
                mapByAppCode.forEach((Keys, Values) -> {
                    String appCode = Keys;
                    ImApplicationEntity application = imApplicationRepository.findByAppCode(appCode);
                    if (application == null) {
                        log.info(FIND_EMPTY, appCode);
                        return;
                    }
                    if (map.isEmpty()) {
                        map.put(appKey, application);
                    }

                    List<IMChangeMemVO> memReqVOList = Values;
                    memReqVOList.stream().forEach(mem -> {
                        String userId = mem.getUserId();
                        // DEL only looks up the account and never creates one, so unknown users
                        // are skipped.
                        ImAccountEntity account = imAccountRepository.findByAppIdAndUserId(application.getId(), userId);
                        //判断accountId是否存在
                        if (account == null) {
                            log.info("执行删除成员时，经查询，该accountId = {} 为空，执行跳过!");
                            return;
                        }
                        String sdkAccount = account.getSdkAccount();
                        // Every stored row whose accountId matches is queued for deletion, and the
                        // sdkAccount is queued once per matching row.
                        members.stream().forEach(mems -> {
                            String checkAccountId = mems.getAccountId();

                            if (checkAccountId.equals(account.getId())) {
                                //保存成员信息
                                delMembers.add(mems);
                                //保存腾讯云成员
                                delSdkAccount.add(sdkAccount);
                            } else {
                                log.info("该sessionID:--{} 下成员列表中不存在该账号 -- {} ,不执行删除操作! ", finalSession.getId(), sdkAccount);
                                return;
                            }
                        });

                    });
                });

            } else {
                log.info("无法识别ActionType =  {} ，不执行任何操作！", Key);
            }
        });

        //新增推送账号
        if (!pushAccount.isEmpty()) {
            // If nothing resolved an application, map.get returns null and this line throws before
            // any database change.
            imPushAccountService.pushAccount(map.get(appKey).getAppSdkId(), pushAccount);
        }

        //新增
        if (!addMembers.isEmpty()) {
            //先保存数据库，再请求腾讯云
            imMemberRepository.saveAll(addMembers);
            TxAddMemberReqVO txAddMemberReq = new TxAddMemberReqVO();
            txAddMemberReq.setGroupId(session.getGroupId());
            txAddMemberReq.setMemberList(addSdkAccount);

            try {
                TxAddMemberRspVO rspVO = post2TencentAddMember(map.get(appKey), txAddMemberReq);
                if (rspVO == null) return BaseResponse.error("向腾讯云请求添加群组成员失败！");
                if ("FAIL".equalsIgnoreCase(rspVO.getActionStatus())) {
                    return BaseResponse.error(rspVO.getErrorInfo());
                }
            } catch (Exception e) {
                log.info("添加群组成员异常：{}", e);
                return BaseResponse.error(ADD_GROUP_ERROR);
            }
        }

        //删除
        if (!delMembers.isEmpty()) {
            //先删除数据库，再请求腾讯云
            imMemberRepository.deleteAll(delMembers);
            TxDelMemberReqVO delMemberReqVO = new TxDelMemberReqVO();
            delMemberReqVO.setGroupId(session.getGroupId());
            // The remote delete list is built in the same loop as delMembers, so both refer to the
            // same accounts.
            delMemberReqVO.setMemberToDelAccount(delSdkAccount);

            try {
                TencentBaseRsp baseRsp = post2TencentDelMember(map.get(appKey), delMemberReqVO);
                if (baseRsp == null) {
                    return BaseResponse.error("向腾讯云请求删除成员失败！");
                }
                if ("FAIL".equalsIgnoreCase(baseRsp.getActionStatus())) {
                    return BaseResponse.error(baseRsp.getErrorInfo());
                }
            } catch (Exception e) {
                // The delete path reuses the add-member error message, both in the log and in the
                // response.
                log.info(ADD_GROUP_ERROR);
                return BaseResponse.error(ADD_GROUP_ERROR);
            }
        }


        //设置禁言
        if (!forbidAccounts.isEmpty()) {
            // Only ADD entries with permission "0" reach this list, so existing members are not
            // muted again here.
            IMForbidSendMsgReqVO forbidReqVO = new IMForbidSendMsgReqVO();
            forbidReqVO.setGroupId(session.getGroupId());
            forbidReqVO.setMembersAccount(forbidAccounts);
            forbidReqVO.setShutUpTime(172800);
            try {
                TencentBaseRsp baseRsp = txForbid(map.get(appKey), forbidReqVO);
                if (baseRsp == null) return BaseResponse.error("设置禁言失败!");
                if ("FAIL".equalsIgnoreCase(baseRsp.getActionStatus())) {
                    return BaseResponse.error(baseRsp.getErrorInfo());
                }
            } catch (Exception e) {
                return BaseResponse.error(SET_STOP_SPEAK);
            }
        }

        return BaseResponse.success("执行成功！");
    }

    /**
     * 调用腾讯新增群组成员接口
     */
    public TxAddMemberRspVO post2TencentAddMember(ImApplicationEntity application, TxAddMemberReqVO txAddMemberReq) {

        // Adds accounts to a remote group with Silence set to 1 and one Member_Account object per
        // entry. Returns null for a blank body, otherwise the parsed reply; optMember treats both
        // null and FAIL as errors.
        String TX_ADD_MEMBER = properties.getTencentImUrl().concat("/v4/group_open_http_svc/add_group_member");
        String addMemberUrl = createPostTencentUrl(TX_ADD_MEMBER, application);
        log.info("新增成员URL:{}", TX_ADD_MEMBER);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GROUP_ID, txAddMemberReq.getGroupId());
        jsonObject.put("Silence", 1);

        List<JSONObject> memList = new ArrayList<>();
        txAddMemberReq.getMemberList().stream().forEach(mem -> {
            JSONObject memAccount = new JSONObject();
            memAccount.put("Member_Account", mem.getMemberAccount());
            memList.add(memAccount);
        });
        jsonObject.put("MemberList", memList);

        String addResult = RestTemplateUtils.post(addMemberUrl, jsonObject, MediaType.APPLICATION_JSON_UTF8);
        // isBlank also treats a whitespace-only body as no reply, while txCreateGroup and txForbid
        // check with isEmpty.
        if (StringUtils.isBlank(addResult)) return null;
        return JSON.parseObject(addResult, TxAddMemberRspVO.class);
    }

    /**
     * 调用腾讯删除群组成员接口
     */
    private TencentBaseRsp post2TencentDelMember(ImApplicationEntity application, TxDelMemberReqVO delMemberReqVO) {

        // Removes accounts from a remote group with Silence 1 and a fixed reason text, sending the
        // account list as MemberToDel_Account; a blank body gives null.
        String TX_DEL_MEMBER = properties.getTencentImUrl().concat("/v4/group_open_http_svc/delete_group_member");
        String delMember = createPostTencentUrl(TX_DEL_MEMBER, application);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(GROUP_ID, delMemberReqVO.getGroupId());
        jsonObject.put("Silence", 1);
        jsonObject.put("Reason", "业务触发");
        jsonObject.put("MemberToDel_Account", delMemberReqVO.getMemberToDelAccount());

        String delResult = RestTemplateUtils.post(delMember, jsonObject, MediaType.APPLICATION_JSON_UTF8);
        if (StringUtils.isBlank(delResult)) return null;
        return JSON.parseObject(delResult, TencentBaseRsp.class);
    }

    @Override
    public BaseResponse<Object> optAuth(IMOptSpeakReqVO reqVO) {

        // Changes talk permissions only for accounts already in the session. Changed rows are
        // persisted after a successful unmute or mute request, and an error response is returned
        // on a null or FAIL reply.
        String busiCode = reqVO.getBusiCode();
        String treatmentId = String.valueOf(reqVO.getTreatmentId());
        List<IMOptSpeakMemVO> SpeakMembers = reqVO.getSpeakMembers();
        ImSessionEntity session = null;

        if (session == null) {
            IMSaveSessionBO saveSessionBO = new IMSaveSessionBO(busiCode, treatmentId, "", "2");
            session = imSessionService.findMaxRoomNumAndSave(saveSessionBO);
        }

        List<ImMemberEntity> members = imMemberRepository.findBySessionId(session.getId());
        // A session with no member rows is rejected before any application or account lookup.
        if (members.isEmpty()) return BaseResponse.error("该会话里没有成员！");

        List<String> openSpeak = new ArrayList<>();
        List<String> closeSpeak = new ArrayList<>();
        Map<String, ImApplicationEntity> map = new HashMap<>(16);
        String appKey = "app";

        //判断成员的禁言状态
        SpeakMembers.stream().forEach(speakMem -> {
            // Each entry resolves its application and account separately. An unknown appCode skips
            // only that entry, and the first resolved application signs both remote calls.
            String appCode = speakMem.getAppCode();
            String userId = speakMem.getUserId();
            String speakPermiss = speakMem.getSpeakPermiss();

            ImApplicationEntity application = imApplicationRepository.findByAppCode(appCode);
            if (application == null) {
                log.info(FIND_EMPTY, appCode);
                return;
            }

            if (map.isEmpty()) {
                map.put(appKey, application);
            }


            //根据userId获取账号信息
            IMSaveAccountBO accountBO = new IMSaveAccountBO(application.getId(), appCode, userId, "", "");
            // With empty nick and logo, this creates the account when it is missing; such an
            // account has no member row, so no match is found below and nothing changes for it.
            ImAccountEntity speakMemAccount = imAccountService.saveOrQueryAccount(accountBO);
            String speakMemSdkAccount = speakMemAccount.getSdkAccount();

            //如果状态有改变，则进行修改
            members.stream().forEach(mem -> {
                String TalkPermiss = mem.getTalkPermiss();
                String checkAccountId = mem.getAccountId();

                // Matching is by account id, and the entity in the loaded list is changed in
                // place, so a later saveAll writes the new value.
                if (checkAccountId.equals(speakMemAccount.getId())) {

                    // Only the transitions "0" to "1" and "1" to "0" are applied; a differing
                    // value outside that pair is skipped without a log line.
                    if (TalkPermiss.equals(speakPermiss)) {
                        log.info("sdkAccount为：{} 的发言权限未改变！", speakMemSdkAccount);
                        return;
                    }

                    //更改状态
                    if ("1".equals(speakPermiss) && "0".equals(TalkPermiss)) {
                        //开启发言
                        mem.setTalkPermiss(speakPermiss);
                        openSpeak.add(speakMemSdkAccount);
                        log.info("sdkAccount为：{} 的发言权限由 {} 变为 {}", speakMemAccount, TalkPermiss, speakPermiss);

                    } else if ("0".equals(speakPermiss) && "1".equals(TalkPermiss)) {
                        //关闭发言
                        mem.setTalkPermiss(speakPermiss);
                        closeSpeak.add(speakMemSdkAccount);
                        log.info("sdkAccount为：{} 的发言权限由 {} 变为 {}", speakMemAccount, TalkPermiss, speakPermiss);

                    }
                }
            });

        });

        //解除禁言
        if (!openSpeak.isEmpty()) {
            // ShutUpTime 0 lifts the mute for the accounts moved from "0" to "1".
            IMForbidSendMsgReqVO forbidSendMsgReq = new IMForbidSendMsgReqVO();
            forbidSendMsgReq.setGroupId(session.getGroupId());
            forbidSendMsgReq.setMembersAccount(openSpeak);
            forbidSendMsgReq.setShutUpTime(0);
            // The saveAll after a successful reply writes the whole members list, including rows
            // already changed for closeSpeak, before the mute request runs. FAIL is compared
            // case-sensitively here, unlike in creatGroup and optMember.
            try {
                TencentBaseRsp baseRsp = txForbid(map.get(appKey), forbidSendMsgReq);
                if (baseRsp == null) return BaseResponse.error("设置禁言失败！");
                if ("FAIL".equals(baseRsp.getActionStatus())) {
                    return BaseResponse.error(baseRsp.getErrorInfo());
                }
                //保存数据
                imMemberRepository.saveAll(members);
            } catch (Exception e) {
                return BaseResponse.error(SET_STOP_SPEAK);
            }
        }

        //设置禁言
        if (!closeSpeak.isEmpty()) {
            IMForbidSendMsgReqVO forbidSendMsgReq = new IMForbidSendMsgReqVO();
            forbidSendMsgReq.setGroupId(session.getGroupId());
            forbidSendMsgReq.setMembersAccount(closeSpeak);
            // Muting uses the same fixed ShutUpTime as creatGroup and optMember; saveAll may run a
            // second time here and stores the same in-memory rows.
            forbidSendMsgReq.setShutUpTime(172800);
            try {
                TencentBaseRsp baseRsp = txForbid(map.get(appKey), forbidSendMsgReq);
                if (baseRsp == null) return BaseResponse.error("设置禁言失败！");
                if ("FAIL".equals(baseRsp.getActionStatus())) {
                    return BaseResponse.error(baseRsp.getErrorInfo());
                }
                //保存数据
                imMemberRepository.saveAll(members);
            } catch (Exception e) {
                return BaseResponse.error(SET_STOP_SPEAK);
            }
        }

        return BaseResponse.success("执行成功！");
    }

    /**
     * 拼装post请求url
     */
    private String createPostTencentUrl(String prefixUrl, ImApplicationEntity app) {
        // Signs as the application's sysAdmin user. The app must be non-null, since its id, admin,
        // SDK id and key are read directly.
        String appId = app.getId();
        String userId = app.getSysAdmin();

        //保存管理员账号，生成管理员sig
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, "", userId, "管理员", "");
        // Ensures an account row exists for the admin user, with an empty appCode, so that the sig
        // below has an account id to attach to.
        ImAccountEntity accountEntity = imAccountService.saveOrQueryAccount(accountBO);
        String accountId = accountEntity.getId();

        IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), userId, accountId);
        // A sig is saved for every URL built, so every remote call in this class also writes
        // through sigService. The sig is generated for the raw admin userId, the same value sent
        // as identifier.
        ImSigEntity sig = sigService.saveSig(sigBo);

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
        // The random query parameter is the fixed number 99999999 on every request.
        urlBuilder.append(99999999);
        urlBuilder.append("&");
        urlBuilder.append("contenttype=");
        urlBuilder.append("json");

        return urlBuilder.toString();
    }

    /**
     * Builds the stream id MD5(roomNum + "_" + sdkAccount + "_main") for the given user and stores
     * a mixed-flow record for the session. It registers the user's account, sig and push first
     * when no account exists for the app and user.
     */
    @Override
    @Async
    public String autoGenerationStreamid(AutoGenerationStreamidDTO autoGenerationStreamidDTO) {
        log.info("====生成streamId==, 入参：autoGenerationStreamidDTO:{}", JSON.toJSONString(autoGenerationStreamidDTO));
        // The timestamp is in seconds; the record stores timeStamp, while the sign uses timeStamp
        // + 60.
        long timeStamp = System.currentTimeMillis() / 1000; //当前时间戳（单位：秒）
        long timeOffset = timeStamp + 60;
        //查询直播应用
        List<IMLiveApplicationEntity> list = liveAppRepository.findAll();
        // Always uses the first row returned by findAll; with no live application rows, get(0)
        // throws before the userId check below.
        IMLiveApplicationEntity liveApp = list.get(0);
        // The long offset is appended as decimal text. Example: apiKey "k" with offset 1000060 is
        // hashed as "k1000060".
        String sign = MD5Utils.string2MD5(liveApp.getApiKey() + timeOffset);

        // The userId check runs after the live-app lookup and the sign, so a missing userId fails
        // here with a RuntimeException; creatGroup catches and logs it.
        if (StringUtils.isEmpty(autoGenerationStreamidDTO.getUserId())) {
            log.error("====生成streamId== 传入创建者信息为空 doctorid：{}");
            throw new RuntimeException("非法参数,CreateUser不能为空");
        }
        //查询appcode,查询accountid
        ImApplicationEntity app = appRepository.findByAppCode(autoGenerationStreamidDTO.getAppCode());

        // If the appCode is unknown, app is null and this line throws.
        ImAccountEntity accountEntity = accountRepository.findByAppIdAndUserId(app.getId(), autoGenerationStreamidDTO.getUserId());
        log.info("====生成streamId==--创建者userid：{} 和互联网医院医生端appid:{} 查询数据库，获取账户信息accountEntity：{}", autoGenerationStreamidDTO.getUserId(), app.getId(), accountEntity);
        // A user unknown to this app is registered like a group member: account, then sig with the
        // app's SDK id and key, then a push of the single sdkAccount.
        if (accountEntity == null) {
            IMSaveAccountBO accountBO = new IMSaveAccountBO(app.getId(), autoGenerationStreamidDTO.getAppCode(), autoGenerationStreamidDTO.getUserId(), "暂无", "");
            accountEntity = imAccountService.saveOrQueryAccount(accountBO);
            //保存sig
            IMSaveSigBO sigBO = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), accountEntity.getSdkAccount(), accountEntity.getId());
            sigService.saveSig(sigBO);

            List<String> pushAccount2Tencentlist = new ArrayList<>();
            pushAccount2Tencentlist.add(accountEntity.getSdkAccount());
            if (!pushAccount2Tencentlist.isEmpty()) {
                log.info("====生成streamId==创建群组 上传成员账号到腾讯云：{}", pushAccount2Tencentlist);
                imPushAccountService.pushAccount(app.getAppSdkId(), pushAccount2Tencentlist);
            }

        }
        String sdkAccount = accountEntity.getSdkAccount();
        //生成streamId
        String streamId = MD5Utils.string2MD5(autoGenerationStreamidDTO.getRoomNum() + "_" + sdkAccount + "_" + "main");
        log.info("====生成streamId== 生成streamId  完成 streamId：{}", streamId);

        //拼接mix_stream_session_id
        String mix_stream_session_id = "common_access" + sdkAccount;

        IMMixtedFlowEntity mf = new IMMixtedFlowEntity();

        IMProductTypeEntity productTypeEntity = productTypeRepository.findByBusiCode(autoGenerationStreamidDTO.getBusiCode());
        if (productTypeEntity == null) {
            log.error("根据busicode查询客户端信息 客户端信息不存在,busiCode:" + autoGenerationStreamidDTO.getBusiCode());
        }
        // When no product type exists for the busiCode, the error is logged and productId falls
        // back to "2".
        mf.setProductId(productTypeEntity == null ? "2" : productTypeEntity.getId());
        mf.setMixStreamSessionId(mix_stream_session_id);
        mf.setSign(sign);
        mf.setTimestamp(timeStamp);
        mf.setSessionId(autoGenerationStreamidDTO.getSessionId());
        // The stored stream id carries the fixed prefix, while the returned value is the bare MD5.
        mf.setStreamId("YOUR_SDK_APP_ID_" + streamId);//拉流时拼接应用ID前缀
        mixtedFlowRepository.saveAndFlush(mf);

        log.info("====生成streamId==  成功  房间号:{}, streamId:{},", autoGenerationStreamidDTO.getRoomNum(), streamId);
        return streamId;
    }

    @Override
    public BaseResponse<IMGroupMemberManagerVO> groupMember(IMGroupMemberReqVO reqVO) {
        // Takes the creator, treatment id and room number of the whole group from the first row
        // returned by imMsgDao; an empty or null result leaves those fields unset but still
        // succeeds.
        List<IMGroupMemberVO> imGroupMemberVOS = imMsgDao.groupMember(reqVO);
        IMGroupMemberManagerVO imGroupMemberManagerVO = new IMGroupMemberManagerVO();
        imGroupMemberManagerVO.setImGroupMemberVOS(imGroupMemberVOS);
        if (null != imGroupMemberVOS && imGroupMemberVOS.size() > 0){
            imGroupMemberManagerVO.setUserId(imGroupMemberVOS.get(0).getCreateUser());
            imGroupMemberManagerVO.setTreatmentId(imGroupMemberVOS.get(0).getTreatmentId());
            imGroupMemberManagerVO.setRoomNum(imGroupMemberVOS.get(0).getRoomNum());
        }

        return  BaseResponse.success(imGroupMemberManagerVO);
    }

    @Override
    public BaseResponse<List<IMGroupListVO>> groupList(String userId) {
        // Delegates directly to imMsgDao, and a null result is wrapped in a success response.
        return BaseResponse.success(imMsgDao.groupList(userId));
    }

    @Override
    public BaseResponse<Boolean> updateGroupLogoAndName(IMGroupListVO imGroupListVO) {
        // The session is matched by both group id and room number; Long.valueOf throws on a null
        // or non-numeric room number, and that exception is not caught here.
        ImSessionEntity session = imSessionRepository.findByGroupIdAndRoomNum(imGroupListVO.getGroupId(),Long.valueOf(imGroupListVO.getRoomNum()));
        if (null == session) return BaseResponse.error("未查询到该群组");
        // Only non-empty values overwrite the stored logo and name, so either field can be changed
        // alone.
        if (StringUtils.isNotEmpty(imGroupListVO.getGroupLogo())){
            session.setGroupLogo(imGroupListVO.getGroupLogo());
        }
        if (StringUtils.isNotEmpty(imGroupListVO.getGroupName())){
            session.setGroupName(imGroupListVO.getGroupName());
        }
        ImSessionEntity save = imSessionRepository.saveAndFlush(session);
        log.info("修改群名称或logo返回：{}",JsonUtils.convertObject(save));
        return BaseResponse.success(true);
    }

    @Override
    public BaseResponse<Boolean> destroyGroup(IMGroupDestroyVO imGroupDestroyVO) {
        ImSessionEntity session = new ImSessionEntity();
        // With a room number the session must match both keys; without one, findByGroupId is used.
        // Either result replaces the placeholder entity created above.
        if (StringUtils.isNotEmpty(imGroupDestroyVO.getRoomNum())){
            session = imSessionRepository.findByGroupIdAndRoomNum(imGroupDestroyVO.getGroupId(),Long.valueOf(imGroupDestroyVO.getRoomNum()));
        }else {
            session = imSessionRepository.findByGroupId(imGroupDestroyVO.getGroupId());
        }

        if (null == session) return BaseResponse.error("未查询到该群组");

        ImApplicationEntity application = imApplicationRepository.findByAppCode(imGroupDestroyVO.getAppCode());
        // The appCode only chooses which application's admin signs the request; the group id sent
        // comes from the request, not from the session found above.
        if (null == application) return BaseResponse.error(ErrorEnum.INVALID_PARAMETER);

        String TX_DESTROY_GROUP = properties.getTencentImUrl().concat("/v4/group_open_http_svc/destroy_group");
        String destroyUrl = createPostTencentUrl(TX_DESTROY_GROUP, application);
        JSONObject jsonObject = new JSONObject();

        jsonObject.put(GROUP_ID, imGroupDestroyVO.getGroupId());

        String destroyResult = RestTemplateUtils.post(destroyUrl, jsonObject, MediaType.APPLICATION_JSON_UTF8);
        log.info("请求URL ---{} ,请求数据---{},腾讯云解散群组返回信息---{}", TX_DESTROY_GROUP, JsonUtils.convertObject(jsonObject), destroyResult);
        if (StringUtils.isEmpty(destroyResult)) return BaseResponse.error("fail");
        TencentBaseRsp tencentBaseRsp = JSON.parseObject(destroyResult,TencentBaseRsp.class);
        // ActionStatus is compared case-sensitively with "OK"; a FAIL reply returns "fail" without
        // exposing the remote ErrorInfo.
        if ("OK".equals(tencentBaseRsp.getActionStatus())){

            session.setGroupDie("2");

            imSessionRepository.saveAndFlush(session);
            return BaseResponse.success(true);
        }
        return BaseResponse.error("fail");
    }


}
