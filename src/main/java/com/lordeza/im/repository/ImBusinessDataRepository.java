/*
 * JPQL queries over business data rows of one user. findBusiData binds its treatmentId argument to
 * the appointmentId property, and because it returns a single entity, more than one match makes
 * Spring Data throw instead of picking one.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImBusinessDataEntity;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * countUserBusiData counts rows whose adm window covers the requested range: admStartDate on or
 * before startTime and admEndDate on or after endTime; the values are compared as strings, so they
 * need a format that sorts lexically.
 */
public interface ImBusinessDataRepository extends BaseRepository<ImBusinessDataEntity>{

    /**
     * 根据userId 、busiCode 、treatmentId 查询业务数据
     *
     * @param userId
     * @param busiCode
     * @param treatmentId
     * @return
     */
    @Query(value = "from ImBusinessDataEntity bean where bean.userId = :userId and bean.busiCode = :busiCode and bean.appointmentId = :treatmentId ")
    ImBusinessDataEntity findBusiData(@Param("userId") String userId, @Param("busiCode") String busiCode, @Param("treatmentId") String treatmentId);


    /**
     * 统计用户在给定时间范围内的业务数据数量
     *
     * @param userId
     * @param startTime
     * @param endTime
     * @return
     */
    @Query(value = "select count(*) from ImBusinessDataEntity bean where bean.userId = :userId and bean.admStartDate <= :admStartDate and bean.admEndDate >=  :admEndDate ")
    Long countUserBusiData(@Param("userId") String userId, @Param("admStartDate") String startTime, @Param("admEndDate") String endTime);
}
