package com.lordeza.im.service;

import com.lordeza.im.pojo.bo.IMSaveSigBO;
import com.lordeza.im.pojo.entity.ImSigEntity;

/**
 * Sigs are looked up by account id, and updateSigJob returns a String rather than an entity.
 */
public interface IMSigService {

    /**
     * 保存sig
     * @param saveSigBO
     * @return
     */
    ImSigEntity saveSig(IMSaveSigBO saveSigBO);

    /**
     * 更新sig的job
     * @return
     */
    String updateSigJob();

    /**
     * 根据accountId查找sig
     * @param accountId
     * @return
     */
    ImSigEntity findSigByAccountId(String accountId);
}
