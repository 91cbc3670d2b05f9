/*
 * Runs background jobs for the IM service on the myTaskAsyncPool executor: pushing a login notice
 * to the socket system, sending mail, reconciling group members with the remote IM group service,
 * and forwarding transcoding callbacks to remote consultation. checkMembers is the longest path.
 * It fetches the remote member list, compares it with the local members' sdkAccount values,
 * reports the missing accounts through pushAccountService, asks the remote side to add them, and
 * then mails the outcome. Each remote call uses a URL signed by createTencentPostUrl, which makes
 * sure the application's admin account and signature exist. Endpoint paths are joined to txImUrl,
 * which comes from BaseService.
 */
package com.lordeza.im.task;

import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.config.ProjProperties;
import com.lordeza.im.config.SystemPropertiesConfig;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.group.vo.member.TxAddMemberRspVO;
import com.lordeza.im.mail.bo.SendMailStringBO;
import com.lordeza.im.mail.service.SimpleMailService;
import com.lordeza.im.pojo.bo.CheckGroupMembersBO;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.bo.NoticeTempBO;
import com.lordeza.im.pojo.bo.TencentGetMemberRspBO;
import com.lordeza.im.pojo.bo.TencentJoinMemberBO;
import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.pojo.entity.ImMemberEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.repository.IMMixtedFlowRepository;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImMemberRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class AsyncTask extends BaseService {

private static final Logger logger = LoggerFactory.getLogger(AsyncTask.class);

    @Autowired
    private ImBusiPushConfigRepository imBusiPushConfigRepository;

    @Autowired
    private IMMixtedFlowRepository imMixtedFlowRepository;

    @Autowired
    private ImSessionRepository imSessionRepository;

    @Autowired
    private SystemPropertiesConfig systemPropertiesConfig;

    @Autowired
    private ImMemberRepository memberRepository;

    @Autowired
    private ImApplicationRepository appRepository;

    @Autowired
    private IMAccountService accountService;

    @Autowired
    private IMSigService sigService;

    @Autowired
    private ProjProperties projProperties;

    @Autowired
    private ImAccountRepository accountRepository;

    @Autowired
    private IMPushAccountService pushAccountService;

    @Autowired
    private SimpleMailService simpleMailService;

    /**
     * Prefix that starts the content of every checkMembers mail, followed by the group id.
     */
    private static final String GROUP_ID = "群组ID : ";

    @Async("myTaskAsyncPool")
    public void sendMsg2SocketSys(NoticeTempBO tempBO){
        logger.info("对方是患者端,执行socket异步推送!");
        //推送socket消息
        JSONObject postData = createJsonData(tempBO, 1);
        // The socket system's reply is only logged; nothing is retried or checked.
        String postResult = RestTemplateUtils.post(systemPropertiesConfig.getSocketSysUrl(), postData,
                MediaType.APPLICATION_JSON_UTF8);
        logger.info("推送到socket服务器返回为==={}!",postResult);
    }

    @Async("myTaskAsyncPool")
    public void sendMailWithString(SendMailStringBO sendData) {
        // Mail sending is delegated as is; the async wrapper keeps callers from waiting on it.
        simpleMailService.sendMail(sendData);
    }


    private JSONObject createJsonData(NoticeTempBO reqBo, int login){
        // This builds {app, from, to, persist, effectiveTime, data:{code, msg:{sdkAccount, sig,
        // login}}} with anonymous subclasses and instance initializers; serialVersionUID is
        // declared because JSONObject is serializable.
        return new JSONObject(){
            private static final long serialVersionUID = 1L;
            {
                put("app", "EHOS");
                put("from", "IM-SYS");
                put("to", reqBo.getUserId());
                put("persist", true);
                put("effectiveTime", 600000);
                put("data", new JSONObject(){
                    private static final long serialVersionUID = 1L;
                    {
                        put("code", "IM");
                        put("msg", new JSONObject(){
                            private static final long serialVersionUID = 1L;
                            {
                                put("sdkAccount", reqBo.getSdkAccount());
                                put("sig", reqBo.getSig());
                                put("login", login);
                            }
                        });
                    }
                });
            }
        };
    }

    /***
     * 检查群组成员
     * @param check
     */
    @Async("myTaskAsyncPool")
    public void checkMembers(CheckGroupMembersBO check) {
        //创建请求对象
        final String TX_ADD_MEMBER = txImUrl.concat("/v4/group_open_http_svc/add_group_member");
        // Both endpoints are rebuilt on each call from the inherited txImUrl base.
        final String TX_GET_GROUP_MEMBER = txImUrl.concat("/v4/group_open_http_svc/get_group_member_info");

        final String sessionId = check.getSessionId();
        final String groupId = check.getGroupId();
        final String appId = check.getAppId();



        // The member-info query carries only the group id.
        JSONObject reqjb = new JSONObject() {
            private static final long serialVersionUID = 1L;
            {
                put("GroupId", groupId);
            }
        };

        //开始请求腾讯的接口
        String get_result = RestTemplateUtils.post(createTencentPostUrl(appId,TX_GET_GROUP_MEMBER), reqjb,
                MediaType.APPLICATION_JSON_UTF8);
        // An empty reply ends the check with a log entry only and no mail.
        if (StringUtils.isEmpty(get_result)) {
            logger.error("检查群组成员-向腾讯获取腾讯成员时，腾讯返回空:{}",get_result);
            return;
        }
        // The reply's status is not checked here; only its member list decides what happens next.
        TencentGetMemberRspBO txRsp = JsonUtils.convertObject(get_result,TencentGetMemberRspBO.class);
        List<TencentJoinMemberBO> txMemberList = txRsp.getMemberList();
        // A null or empty remote list stops the check, so a group with no remote members never
        // gets the add request.
        if(txMemberList==null||txMemberList.isEmpty()){
            logger.error("获取群组成员腾讯返回空成员数组!");
            return;
        }
        //依次判定本地成员是否已在腾讯群组中
        List<ImMemberEntity> localMembers = memberRepository.findBySessionId(sessionId);
        // With no local members there is nothing to compare, so no mail is sent.
        if (localMembers ==null||localMembers.isEmpty()) {
            logger.error("该sessionId = {} ,在本地的成员数据是空的!",sessionId);
            return;
        }
        //不在腾讯群组中的成员
        List<JSONObject> notInGroup = new ArrayList<>();
        //取成员的accountId;
        localMembers.stream().forEach(lm->{
            String accountId = lm.getAccountId();
            // A member whose account row is missing is skipped, so it can never be reported as
            // missing.
            ImAccountEntity acount = accountRepository.findById(accountId).orElse(null);
            if(acount==null){
                return;
            }
            String sdkAccount=acount.getSdkAccount();
            // Membership is an exact, case-sensitive match of the local sdkAccount against
            // MemberAccount.
            long count = txMemberList.stream().filter(j_m -> j_m.getMemberAccount().equals(sdkAccount)).count();
            // Example: local accounts a, b, c against remote a, c give notInGroup =
            // [{"Member_Account":"b"}].
            if(count<=0){
               //未在群组中
                JSONObject jb = new JSONObject();
                jb.put("Member_Account",sdkAccount);
                notInGroup.add(jb);
            }

        });

        // One mail object serves every branch below, so each run that gets this far sends exactly
        // one mail.
        SendMailStringBO sendData = new SendMailStringBO();
        //未发现缺失成员,直接结束
        if (notInGroup.isEmpty()) {
            sendData.setEmailContent(GROUP_ID + groupId + ",腾讯返回的成员信息:" + get_result);
            sendData.setEmailTtile("经检查成员已全部初始化成功!");
            // This call comes from inside the class and bypasses the async proxy, so the mail is
            // sent on the thread already running checkMembers.
            sendMailWithString(sendData);
            return;
        }
        //手动执行一次成员上报
        List<String> pushAccount = new ArrayList<>();
        // The missing accounts go through pushAccountService before the add-member request is
        // sent.
        notInGroup.stream().forEach(na->{
            // The flat list of sdkAccount strings is what pushAccountService expects, while
            // notInGroup keeps the object form needed by the add request.
            pushAccount.add(na.getString("Member_Account"));
        });
        // The same lookup already succeeded inside createTencentPostUrl for the first request, so
        // get() finds the application here unless it was removed in between.
        ImApplicationEntity app = appRepository.findById(appId).get();
        // The missing accounts are reported under the application's SDK id before the add request
        // is sent.
        pushAccountService.pushAccount(app.getAppSdkId(), pushAccount);

        //向腾讯发送添加成员请求
        JSONObject req2Tencent = new JSONObject();
        req2Tencent.put("GroupId",groupId);
        // Silence is sent as 1, and MemberList reuses the {Member_Account} objects collected
        // above.
        req2Tencent.put("Silence",1);
        req2Tencent.put("MemberList",notInGroup);
        // A second signed URL is built here, which repeats the admin account and signature saves
        // for the add request.
        String addMemUrl = createTencentPostUrl(appId,TX_ADD_MEMBER);
        String addResult = RestTemplateUtils.post(addMemUrl, req2Tencent,
                MediaType.APPLICATION_JSON_UTF8);

        // An empty reply is mailed with only the group id, since there is no result text to
        // include.
        if (StringUtils.isEmpty(addResult)) {
            logger.error("群组补偿机制添加成员-腾讯返回空!");
            sendData.setEmailContent(GROUP_ID + groupId);
            sendData.setEmailTtile("群组补偿机制添加成员-腾讯返回空!");
            sendMailWithString(sendData);
            return;
        }
        // ActionStatus is read from the reply to choose between the failure mail and the success
        // mail.
        TxAddMemberRspVO addRsp = JsonUtils.convertObject(addResult,TxAddMemberRspVO.class);
        // Only a "FAIL" status, compared ignoring case, counts as failure; any other status,
        // including a missing one, takes the success mail.
        if("FAIL".equalsIgnoreCase(addRsp.getActionStatus())){
            logger.error("重试添加成员腾讯返回为失败状态!");

            sendData.setEmailContent(GROUP_ID + groupId + ",腾讯返回结果:" + addResult);
            sendData.setEmailTtile("群组补偿机制添加成员-腾讯返回FAIL状态!");
            sendMailWithString(sendData);
            return;
        }
        //已成功通知到腾讯,邮件通知管理员:
        sendData.setEmailContent(GROUP_ID + groupId + ",腾讯返回结果:" + addResult);
        sendData.setEmailTtile("群组补偿机制添加成员-腾讯返回成功状态!");
        sendMailWithString(sendData);
    }

    /***
     * 创建向腾讯发送请求的url
     * @param appId
     * @param url
     */
    private String createTencentPostUrl(String appId,String url) {
        // Each call makes sure the application's admin account and its signature exist, creating
        // them on first use. checkMembers calls this twice, so both lookups repeat.
        StringBuilder builder = new StringBuilder(url);
        // appId must name a stored application; otherwise get() throws NoSuchElementException and
        // no request is sent.
        ImApplicationEntity app = appRepository.findById(appId).get();
        String sysAdmin = app.getSysAdmin();
        IMSaveAccountBO accountBO = new IMSaveAccountBO();
        accountBO.setUserId(sysAdmin);
        accountBO.setFormNick("管理员");
        accountBO.setAppId(appId);
        // saveOrQueryAccount returns the existing admin account or creates one with the nickname
        // set above, so its id can be used for the signature.
        ImAccountEntity account  = accountService.saveOrQueryAccount(accountBO);

        IMSaveSigBO sigBo = new IMSaveSigBO();
        sigBo.setAccountId(account.getId());
        sigBo.setSdkAccount(sysAdmin);
        sigBo.setSdkAppId(app.getAppSdkId());
        sigBo.setSdkAppKey(app.getAppSdkKey());

        // The signature entity supplies accountSig, which is appended to the URL without encoding.
        ImSigEntity sig = sigService.saveSig(sigBo);
        // Result shape:
        // url?usersig=<sig>&identifier=<sysAdmin>&sdkappid=<appSdkId>&random=99999999&contenttype=json.
        builder.append("?usersig=");
        builder.append(sig.getAccountSig());
        builder.append("&");
        builder.append("identifier=");
        builder.append(sysAdmin);
        builder.append("&");
        builder.append("sdkappid=");
        builder.append(app.getAppSdkId());
        builder.append("&");
        builder.append("random=");
        // The same random value is sent on every request.
        builder.append(99999999);
        builder.append("&");
        builder.append("contenttype=");
        builder.append("json");
        return builder.toString();
    }

    /****
     * 转码完成后将视频信息推送到远程会诊
     * @param jsonObject
     * @param mediaProcessEntity
     */
    @Async("myTaskAsyncPool")
    public void pushMediaToYCHZ( JSONObject jsonObject, ImMediaProcessEntity mediaProcessEntity){
        // The media process's fileId links the transcoding result to the stored mixed-flow rows.
        String fileId = mediaProcessEntity.getFileId();
        //查询视频信息
        List<IMMixtedFlowEntity> imMixtedFlowEntities = imMixtedFlowRepository.selectByFileId(fileId);
        // A file with no mixed-flow rows is logged and skipped.
        if(imMixtedFlowEntities == null || imMixtedFlowEntities.isEmpty()){
            logger.info("---视频推送--IMMixtedFlowEntity为空，fileId:"+fileId);
            return;
        }

        //查询 业务类型
        Optional<ImSessionEntity> optional = imSessionRepository.findById(imMixtedFlowEntities.get(0).getSessionId());
        // Only the first row's sessionId is looked up; any other rows for the same file are not
        // read.
        if(!optional.isPresent()){
            logger.info("---视频推送--ImSessionEntity为空，fileId:"+imMixtedFlowEntities.get(0).getSessionId());
            return;
        }
        // Only YCHZ sessions, compared ignoring case, are pushed; others end without a log entry.
        if(BusiCodeEnum.YCHZ.getBusiCodeEnumValue().equalsIgnoreCase(optional.get().getBusiCode())){

            // The consultation endpoint is the configured byh domain plus a fixed callback path.
            String url = projProperties.getByhDomain().concat("/cloud/consultation/api/tencent/rtc/callBack/processvideo");
            logger.info("调用远程会诊 转码完成--》推送到会诊 请求");
            // The transcoding payload is forwarded exactly as received.
            String result = RestTemplateUtils.post(url, jsonObject, MediaType.APPLICATION_JSON_UTF8);
            // The response is only logged, so a failed push is not retried.
            logger.info("调用远程会诊 转码完成--》推送到会诊 响应:{}",result);
        }
    }
}
