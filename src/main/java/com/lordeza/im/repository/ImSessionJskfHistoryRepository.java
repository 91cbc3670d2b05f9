package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSessionJskfHistoryEntity;

/**
 * <p>
 * im 会话信息历史表（jskf） repository 接口类
 * </p>
 */
public interface ImSessionJskfHistoryRepository extends BaseRepository<ImSessionJskfHistoryEntity> {

    /**
     * 根据 treatmentId+ busiCode 查询历史会话信息
     */
    ImSessionJskfHistoryEntity findByBusiCodeAndTreatmentId(String busiCode, String treatmentId);
}
