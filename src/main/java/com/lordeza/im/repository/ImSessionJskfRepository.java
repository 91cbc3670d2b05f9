package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSessionJskfEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * im 会话信息表（jskf） repository 接口类
 * </p>
 */
public interface ImSessionJskfRepository extends BaseRepository<ImSessionJskfEntity> {

    /**
     * 根据 treatmentId+ busiCode 查询会话信息
     */
    ImSessionJskfEntity findByBusiCodeAndTreatmentId(String busiCode, String treatmentId);

    /**
     * 0 on an empty table, so the first room number is 1.
     */
    @Query(value = "select COALESCE(MAX(bean.roomNum), 0) as roomNum from ImSessionJskfEntity bean")
    Long findByRoomNumMax();

    /**
     * 多个诊疗号 查询 会话信息
     */
    @Query(value = "from ImSessionJskfEntity bean where bean.treatmentId in (:treatments) and bean.busiCode = :busiCode ")
    List<ImSessionJskfEntity> findBatchSession(@Param("treatments") List<String> treatments, @Param("busiCode") String busiCode);

    /**
     * 删除创建时间在 [startDate, endDate] 内的会话
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = "delete from ImSessionJskfEntity bean where bean.createDateTime >= :startDate and bean.createDateTime <= :endDate")
    int deleteSeverDaysImSessionData(@Param("startDate") String startDate, @Param("endDate") String endDate);
}
