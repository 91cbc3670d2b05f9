/*
 * Imports a list of user accounts into the IM service for the applications registered under one
 * SDK id. For each distinct SDK id it makes sure the app's admin account exists and has a saved
 * signature, builds a query URL signed with that signature, and posts the account list as JSON.
 * The response is then logged. The base URL comes from the inherited txImUrl field.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.service.BaseService;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMPushAccountService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.RestTemplateUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;

@Service
public class IMPushAccountServiceImpl extends BaseService implements IMPushAccountService {

    @Autowired
    private ImApplicationRepository appRepository;
    @Autowired
    private IMAccountService accountService;
    @Autowired
    private IMSigService imSigService;

    private static final Logger log = LoggerFactory.getLogger(IMPushAccountServiceImpl.class);

    @Override
    public void pushAccount(String appSdkId, List<String> accounts) {
        String ACCOUNT_PUSH_URL = txImUrl.concat("/v4/im_open_login_svc/multiaccount_import?");
        final List<ImApplicationEntity> allApp = appRepository.findByAppSdkId(appSdkId);
        // Duplicate SDK ids collapse to the first app found, so one request goes out per distinct
        // id; an empty lookup sends nothing.
        final Map<String, ImApplicationEntity> appBySdkId = allApp.stream()
                .collect(Collectors.toMap(ImApplicationEntity::getAppSdkId, a -> a, (k1, k2) -> k1));
        appBySdkId.forEach((sdkId, appObj) -> {
            // Each URL build has side effects, because it saves or queries the admin account and
            // saves a signature before the post.
            final String postUrl = createTencentPostUrl(ACCOUNT_PUSH_URL, appObj);
            JSONObject pushData = new JSONObject();
            pushData.put("Accounts", accounts);
            final String result = RestTemplateUtils.post(postUrl, pushData, MediaType.APPLICATION_JSON_UTF8);
            // A blank reply is logged as an error and that app is skipped; any non-blank reply is
            // logged at info whatever its content.
            if (StringUtils.isBlank(result)) {
                log.error("上传账号，腾讯返回：{}", result);
                return;
            }
            log.info("上传账号，腾讯返回：{}", result);
        });
    }


    /**
     * Builds a URL such as prefix +
     * "usersig=<sig>&identifier=<sysAdmin>&sdkappid=<sdkId>&random=99999999&contenttype=json". The
     * values are appended without URL-encoding.
     */
    private String createTencentPostUrl(String urlPrefix, ImApplicationEntity app) {
        String appSdkId = app.getAppSdkId();
        String userId = app.getSysAdmin();
        String appId = app.getId();
        String appSdkKey = app.getAppSdkKey();
        // The app's sysAdmin is used as the user id, so the admin account and its signature belong
        // to this app.
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, "", userId, "管理员");
        ImAccountEntity adminAccount = accountService.saveOrQueryAccount(accountBO);
        String accountId = adminAccount.getId();
        IMSaveSigBO sigBo = new IMSaveSigBO(appSdkId, appSdkKey, userId, accountId);
        ImSigEntity sig = imSigService.saveSig(sigBo);
        StringBuilder urlBuilder = new StringBuilder(urlPrefix);
        // The prefix already ends in "?", so the first parameter follows it directly.
        urlBuilder.append("usersig").append("=").append(sig.getAccountSig());
        urlBuilder.append("&");
        urlBuilder.append("identifier").append("=").append(userId);
        urlBuilder.append("&");
        urlBuilder.append("sdkappid").append("=").append(appSdkId);
        urlBuilder.append("&");
        urlBuilder.append("random").append("=").append(99999999);
        urlBuilder.append("&");
        urlBuilder.append("contenttype").append("=").append("json");
        return urlBuilder.toString();
    }

}
