package com.lordeza.im.service.impl;

import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImSigRepository;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.TencentSigUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IMSigServiceImpl implements IMSigService{

    @Autowired
    private ImSigRepository sigRepository;
    @Autowired
    private ImAccountRepository accountRepository;
    @Autowired
    private ImApplicationRepository applicationRepository;


    private static final Logger log = LoggerFactory.getLogger(IMSigServiceImpl.class);

    /**
     * Static monitor shared by all instances, but it only serializes threads within this JVM.
     */
    private static final Object lock1 = new Object();


    /**
     * 生成并保存账号的SIG，已存在则直接返回
     */
    @Override
    public ImSigEntity saveSig(IMSaveSigBO sigBo) {
        String accountId = sigBo.getAccountId();
        String sdkAccount = sigBo.getSdkAccount();
        String sdkAppId = sigBo.getSdkAppId();
        String sdkAppKey = sigBo.getSdkAppKey();
        // An existing row is returned as-is, even past its close date; renewal is left to the
        // scheduled job.
        ImSigEntity sig = sigRepository.findByAccountId(accountId);
        if(sig==null){
             sig = new ImSigEntity();
             sig.setAccountId(accountId);
             String result = null;
             try {
                 // The signature is generated outside the lock, so concurrent first calls may each
                 // generate one, though only one is saved.
                 result = TencentSigUtils.genNewTLSSignatureEx(sdkAppId,sdkAppKey,sdkAccount);
                 sig.setAccountSig(result==null?null:result);
             } catch (IOException e) {
                 log.error("sdkAccount={},sdkAppId={},生成SIG异常:{}",sdkAccount,sdkAppId,e);
                 throw new  RuntimeException("SIG生成异常");
             }
            // A new signature closes 175 days from today, while the renewal job sets 145 days.
            String closeDate = DateUtils.dateToSimpleString(DateUtils.getAfterCurrentDay(175));
            sig.setCloseDate(closeDate);

            // 加锁后再次查询，避免并发重复保存
            synchronized (lock1) {
                // Re-query inside the lock: if another thread saved first, its row is returned and
                // the signature generated here is discarded, so only one row is saved per account.
                ImSigEntity byAccountId = sigRepository.findByAccountId(accountId);
                if(byAccountId==null){
                    log.info("###开始保存生成的sig:accountId = {} , sdkAccount = {} , sdkAppId = {}",accountId,sdkAccount,sdkAppId);
                    sigRepository.saveAndFlush(sig);
                }else{
                    log.info("sig已存在，跳过保存，accountId={}",accountId);
                    return byAccountId;
                }
            }
            return sig;
        }else{
            return sig;
        }
    }


    /**
     * 定时任务更新所有到期的sig
     */
    @Override
    public String updateSigJob() {
        String closeDate = DateUtils.getCurrentDateSimpleToString(); //当前日期
        List<ImSigEntity> passSigList = null;
        try {
            String nextDayToString = DateUtils.getNextDayToString(closeDate);
            // Selects rows closing before tomorrow, so this includes today and any overdue dates.
            passSigList = sigRepository.findByCloseDateBefore(nextDayToString);
            log.info("ceshiupdatesig更新sig,nextDayToString:{},size:{}",nextDayToString,passSigList.size());
        }catch (Exception e){
            log.info("ceshiupdatesig更新sig error:{}",e);
            // The fallback matches only rows closing exactly today, so overdue rows wait for a run
            // where the primary query succeeds.
            passSigList = sigRepository.findByCloseDate(closeDate);
            log.info("ceshiupdatesig更新sig,closeDate:{},size:{}",closeDate,passSigList.size());
        }

        if(passSigList==null||passSigList.isEmpty()){
            return "没有需要更新的SIG:".concat(closeDate);
        }

        //账号集合
        int size = passSigList.size();
        log.info("定时更新SIG,closeDate={}, size：{}",closeDate,size);

        //应用关系
        Map<String, ImApplicationEntity> mapApp = new HashMap<>(16);

        //下一个过期时间
        String newDate = DateUtils.dateToSimpleString(DateUtils.getAfterCurrentDay(145));

       passSigList.stream().forEach(
            sigEntity -> {
                String accountId = sigEntity.getAccountId();

                Optional<ImAccountEntity> optional = accountRepository.findById(accountId);
                // A missing account is only logged; its row keeps its close date and is listed
                // again on the next run.
                if(!optional.isPresent()){
                    System.out.println("账号不存在"+accountId);
                    log.info("定时任务更新即将过期的sig 异常  账号不存在,closeDate={}, accountId={}",closeDate,accountId);
                }else{
                    ImAccountEntity account = accountRepository.findById(accountId).get();

                   //先获取应用信息
                   String appId = account.getAppId();
                   // Each application is loaded once per run and reused for all its accounts.
                   if(!mapApp.containsKey(appId)){
                       ImApplicationEntity app = applicationRepository.findById(account.getAppId()).get();
                       mapApp.put(appId,app);
                   }

                   //生成SIG
                   try {
                       String signatureResult = TencentSigUtils.genNewTLSSignatureEx(mapApp.get(appId).getAppSdkId(), mapApp.get(appId).getAppSdkKey(), account.getSdkAccount());
                       sigEntity.setAccountSig(signatureResult);
                   } catch (IOException e) {
                       log.error("出现异常:"+e.getMessage(),e);
                       // Skips only this entry, which keeps its old signature and close date.
                       return;
                   }

                   //保存新的数据
                   sigEntity.setCloseDate(newDate);
                   sigEntity.setUpdateDateTime(DateUtils.getCurrentDateToString());
                   sigEntity.setUpdateUser("update-task");
                   sigRepository.saveAndFlush(sigEntity);
               }
            }

        );
        // The count includes due entries that were skipped.
        return "执行完毕:" + size;
    }



    /**
     * 根据账号ID查询对应的签名信息
     */
    @Override
    public ImSigEntity findSigByAccountId(String accountId) {
        // A null or empty id returns null without querying.
        if(StringUtils.isNotEmpty(accountId)){
            ImSigEntity sigEntity = sigRepository.findByAccountId(accountId);
            if(sigEntity!=null){
                return  sigEntity;
            }
        }
        return null;
    }
}
