package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSigEntity;

import java.util.List;

/**
 * @Description: ImSig
 */
public interface ImSigRepository extends BaseRepository<ImSigEntity> {

    ImSigEntity findByAccountId(String accountId);

    List<ImSigEntity> findByCloseDate(String closeDate);

    /**
     * closeDate is a String, so Before compares lexicographically.
     */
    List<ImSigEntity> findByCloseDateBefore(String closeDate);
}
