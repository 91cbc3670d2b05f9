/*
 * Scheduled job handler that regenerates stored user signatures. It loads the signature rows the
 * mapper reports as due for the current date, then maps each application id to its SDK app id. For
 * each row it finds the owning account, generates a new signature from the application's SDK id
 * and the account's SDK account, and writes it back. Rows whose application has no SDK id, or
 * whose generation fails, are skipped and left unchanged.
 */
package com.lordeza.im.task;

import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.repository.mapper.ImAccountMapper;
import com.lordeza.im.repository.mapper.ImApplicationMapper;
import com.lordeza.im.repository.mapper.ImSigMapper;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.TencentSigUtils;
import com.tls.tls_sigature.tls_sigature;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@JobHandler(value = "refreshSigTask")
@Component
public class RefreshSigTask extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(RefreshSigTask.class);

    @Autowired
    private ImSigMapper imSigMapper;
    @Autowired
    private ImAccountMapper imAccountMapper;
    @Autowired
    private ImApplicationMapper imApplicationMapper;

    @Override
    public ReturnT<String> execute(String s) throws Exception {
        log.info("=============更新sig的定时任务启动=============");
        String currentDateSimple = DateUtils.getCurrentDateSimpleToString();

        List<ImSigEntity> needRefreshImSigList = imSigMapper.findNeedRefreshImSig(currentDateSimple);
        // Returning before the application lookup avoids loading every application when there is
        // nothing to refresh.
        if (needRefreshImSigList == null || needRefreshImSigList.size() <= 0) {
            log.info("没有需要更新的sig");
            return ReturnT.SUCCESS;
        }

        List<ImApplicationEntity> imApplicationList = imApplicationMapper.findAll();
        // If two applications share an id, the merge function keeps the later one.
        Map<String, String> maps = imApplicationList.stream().collect(Collectors.toMap(ImApplicationEntity::getId, ImApplicationEntity::getAppSdkId, (key1, key2) -> key2));

        for (ImSigEntity imSig : needRefreshImSigList) {
            String accountId = imSig.getAccountId();
            ImAccountEntity imAccount = imAccountMapper.selectByPrimaryKey(accountId);
            String appId = imAccount.getAppId();
            String appSdkId = maps.get(appId);
            // A missing or empty SDK id means no signature can be generated, so the row keeps its
            // old signature.
            if (appSdkId == null || "".equals(appSdkId)) {
                continue;
            }

            tls_sigature.GenTLSSignatureResult signatureResult;
            try {
                //生成用户秘钥
                signatureResult = TencentSigUtils.genTLSSignatureEx(appSdkId, imAccount.getSdkAccount());
                // Only the URL form of the generated signature is stored on the entity.
                imSig.setAccountSig(signatureResult.urlSig);
            } catch (IOException e) {
                log.error("用户Id{}，应用标识{}，im的appSdkId{}", accountId, appId, appSdkId);
                log.error("生成sig异常", e);
                // A failure for one account is logged and does not stop the remaining rows.
                continue;
            }

            // The selective update writes only the entity's non-null fields, so the rest of the
            // row is left as it was.
            imSigMapper.updateByPrimaryKeySelective(imSig);
        }

        log.info("=============更新sig的定时任务结束=============");
        // The job reports success even when some rows were skipped.
        return ReturnT.SUCCESS;
    }


}
