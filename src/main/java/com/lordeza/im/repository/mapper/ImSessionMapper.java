/*
 * MyBatis mapper for IM sessions keyed by a String id. It offers basic row operations, a lookup of
 * one session by business code and treatment id, and an unfiltered list query.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImSessionEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImSessionMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImSessionEntity record);

    int insertSelective(ImSessionEntity record);

    ImSessionEntity selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImSessionEntity record);

    int updateByPrimaryKey(ImSessionEntity record);

    /**
     * Single-object result, so more than one matching row makes MyBatis throw; a missing match
     * yields null.
     */
    ImSessionEntity findByBusiCodeAndTreatmentId(@Param("busiCode") String busiCode,@Param("treatmentId")String treatmentId);

    List<ImSessionEntity> findGroupIdList();
}
