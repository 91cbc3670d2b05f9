package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSingleMsgRelationJskfEntity;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 单聊消息发送实时记录表（jskf） repository
 * </p>
 */
public interface ImSingleMsgRelationJskfRepository extends BaseRepository<ImSingleMsgRelationJskfEntity> {

    /**
     * 删除创建时间在 [startDate, endDate] 内的记录
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = "delete from ImSingleMsgRelationJskfEntity bean where bean.createDateTime >= :startDate and bean.createDateTime <= :endDate")
    int deleteSeverDaysSingleMsgRelationData(@Param("startDate") String startDate, @Param("endDate") String endDate);
}
