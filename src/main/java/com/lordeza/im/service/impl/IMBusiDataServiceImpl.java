/*
 * Records which business a user has applied for and answers a login query for an application's
 * user. saveBusinessApply upserts one business row per user, business code and treatment id.
 * queryUserLogin looks up the application, gets or creates the user's IM account, and stores a
 * signature for that account. It then reports whether any business row matches the current date.
 */
package com.lordeza.im.service.impl;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.ErrorEnum;
import com.lordeza.im.pojo.bo.IMSaveAccountBO;
import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImBusinessDataEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.pojo.vo.IMBusiDataSyncReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginReqVO;
import com.lordeza.im.pojo.vo.IMQueryUserLoginRspVO;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusinessDataRepository;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMBusiDataService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.util.DateUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IMBusiDataServiceImpl implements IMBusiDataService {
    private static final Logger log = LoggerFactory.getLogger(IMBusiDataServiceImpl.class);
    @Autowired
    private ImBusinessDataRepository busiDataRepository;
    @Autowired
    private ImApplicationRepository appRepository;
    @Autowired
    private IMAccountService accountService;
    @Autowired
    private IMSigService sigService;

    @Override
    public BaseResponse<Object> saveBusinessApply(IMBusiDataSyncReqVO reqVO) {
        String userId = reqVO.getUserId();
        String busiCode = reqVO.getBusiCode();
        String treatmentId = reqVO.getTreatmentId();
        // Reuses the row matching all three keys, so a repeated sync overwrites its dates instead
        // of adding a second row; a new entity is created only when none matches.
        ImBusinessDataEntity busiData = busiDataRepository.findBusiData(userId, busiCode, treatmentId);
        if (busiData==null){
            busiData= new ImBusinessDataEntity();
        }
        busiData.setAdmEndDate(reqVO.getAdmEndDate());
        busiData.setAdmStartDate(reqVO.getAdmStartDate());
        // The request's treatment id is stored as the appointment id.
        busiData.setAppointmentId(treatmentId);
        busiData.setBusiCode(busiCode);
        busiData.setUserId(userId);
        busiDataRepository.saveAndFlush(busiData);
        return BaseResponse.success();
    }

    @Override
    public BaseResponse<IMQueryUserLoginRspVO> queryUserLogin(IMQueryUserLoginReqVO reqVO) {
        String currentDate = DateUtils.getCurrentDateSimpleToString();
        String userId = reqVO.getUserId();
        String appCode = reqVO.getAppCode();
        // Passes the current date string as both date arguments, so the count concerns today; it
        // runs before the application check and goes unused if that check fails.
        Long count = busiDataRepository.countUserBusiData(userId, currentDate, currentDate);
        ImApplicationEntity app = appRepository.findByAppCode(appCode);
        if (app == null) {
            return BaseResponse.error(ErrorEnum.INVALID_PARAMETER);
        }
        String appId = app.getId();

        //保存账号
        IMSaveAccountBO accountBO = new IMSaveAccountBO(appId, appCode, userId, "");
        // The account must exist before the signature, because the signature needs the account's
        // SDK account and id.
        ImAccountEntity imAccount = accountService.saveOrQueryAccount(accountBO);
        String accountId = imAccount.getId();
        //保存签名
        IMSaveSigBO sigBo = new IMSaveSigBO(app.getAppSdkId(), app.getAppSdkKey(), imAccount.getSdkAccount(),accountId);
        ImSigEntity sig = sigService.saveSig(sigBo);
        IMQueryUserLoginRspVO rsp= new IMQueryUserLoginRspVO();
        // A null or zero count gives login 0; any positive count, e.g. 2 rows, gives 1.
        if (count!=null&&count>0){
            rsp.setLogin((short)1);
        }else {
            rsp.setLogin((short)0);
        }
        rsp.setSdkAccount(imAccount.getSdkAccount());
        rsp.setSig(sig.getAccountSig());
        return BaseResponse.success(rsp);
    }
}
