package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSessionEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * <p>
 * im 会话信息表 repository 接口类
 * </p>
 */
public interface ImSessionRepository extends BaseRepository<ImSessionEntity> {

    /**
     * 根据 treatmentId+ busiCode 查询会话信息
     *
     * @param treatmentId
     * @param busiCode
     * @return
     */
    ImSessionEntity findByBusiCodeAndTreatmentId(String busiCode, String treatmentId);

    /**
     * Null on an empty table, since MAX over no rows yields NULL.
     */
    @Query(value = "select MAX(bean.roomNum) as roomNum from ImSessionEntity bean")
    Long findByRoomNumMax();

    /**
     * 多个诊疗号 查询 会话信息
     *
     * @return
     */
    @Query(value = "from ImSessionEntity bean where bean.treatmentId in (:treatments) and bean.busiCode = :busiCode ")
    List<ImSessionEntity> findBatchSession(@Param("treatments") List<String> treatments, @Param("busiCode") String busiCode);

    /**
     * Spring Data turns a null roomNum into IS NULL; throws if several sessions match.
     */
    ImSessionEntity findByGroupIdAndRoomNum(String groupId, Long roomNum);

    /**
     * Single result: throws when one groupId has several sessions.
     */
    ImSessionEntity findByGroupId(String groupId);

}
