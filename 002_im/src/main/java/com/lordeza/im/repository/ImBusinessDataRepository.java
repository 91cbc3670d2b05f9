package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImBusinessDataEntity;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * @Description: ImBusinessDataEntity
 */
public interface ImBusinessDataRepository extends BaseRepository<ImBusinessDataEntity> {

    /**
     * The treatmentId parameter is matched against appointmentId. Returns one entity or null, and
     * several matching rows make Spring Data throw.
     */
    @Query("from ImBusinessDataEntity bean where bean.userId = :userId and bean.busiCode = :busiCode and bean.appointmentId = :treatmentId ")
    ImBusinessDataEntity findBusiData(@Param("userId") String userId, @Param("busiCode") String busiCode, @Param("treatmentId") String treatmentId);

    /**
     * 根据用户id和住院日期区间统计数据条数
     * @param userId
     * @param admStartDate
     * @param admEndDate
     * @return
     */
    @Query("select count(*) from ImBusinessDataEntity bean where bean.userId = :userId and bean.admStartDate <= :admStartDate and bean.admEndDate >=  :admEndDate ")
    Long countUserBusiData(@Param("userId")String userId,@Param("admStartDate")  String admStartDate, @Param("admEndDate") String admEndDate);

    /**
     * 根据业务code、用户id和new的sessionId查询数据
     * @param userId
     * @param busiCode
     * @param sessionId
     * @return
     */
    @Query("from ImBusinessDataEntity bean where bean.userId = :userId and bean.busiCode = :busiCode and bean.sessionId = :sessionId ")
    ImBusinessDataEntity findNewBusiData(@Param("userId") String userId, @Param("busiCode") String busiCode, @Param("sessionId") String sessionId);
}
