/*
 * Declares lookups of ImSessionEntity rows on top of BaseRepository. Spring Data derives the
 * unannotated findBy methods from their names, while the annotated ones run their JPQL: one
 * returns the largest roomNum, which is null when there are no rows, and two return sessions whose
 * treatmentId or id is in a list, restricted to one busiCode.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSessionEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * @Description: ImSession
 */
public interface ImSessionRepository extends BaseRepository<ImSessionEntity> {

    /**
     * 根据诊疗id和busiCode查询会话
     * @param busiCode
     * @param treatmentId
     * @return ImSessionEntity
     */
    ImSessionEntity findByBusiCodeAndTreatmentId(String busiCode,String treatmentId);

    /**
     * 获取会话最大值
     */
    @Query("select MAX(bean.roomNum) as roomNum from ImSessionEntity bean")
    Long findByRoomNumMax();

    /**
     * 根据诊疗Id集合查询会话
     * @param treatments
     * @param busiCode
     * @return
     */
    @Query("from ImSessionEntity bean where bean.treatmentId in (:treatments) and bean.busiCode = :busiCode ")
    List<ImSessionEntity> findBatchSession(@Param("treatments") List<String> treatments,@Param("busiCode") String busiCode);

    /**
     * Derived query matching both groupId and roomNum. Because it returns a single entity, Spring
     * Data throws if more than one row matches and returns null if none does.
     */
    ImSessionEntity findByGroupIdAndRoomNum(String groupId,Long roomNum);

    /**
     * Follows the same single-result rule, keyed on groupId alone.
     */
    ImSessionEntity findByGroupId(String groupId);

    /**
     * 根据SessionId查询
     * @param id
     * @param busiCode
     */
    ImSessionEntity findByIdAndBusiCode(String id,String busiCode);

    /**
     * 根据new业务的sessionId集合查询会话
     * @param sessionIds
     * @param busiCode
     * @return
     */
    @Query("from ImSessionEntity bean where bean.id in (:sessionIds) and bean.busiCode = :busiCode ")
    List<ImSessionEntity> findBatchNewSession(@Param("sessionIds") List<String> sessionIds, @Param("busiCode") String busiCode);

}
