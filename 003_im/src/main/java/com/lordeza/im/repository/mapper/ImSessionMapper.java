package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImSession;
import com.lordeza.im.pojo.entity.ImSessionEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImSessionMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImSession record);

    int insertSelective(ImSession record);

    ImSession selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImSession record);

    int updateByPrimaryKey(ImSession record);

    ImSessionEntity findByBusiCodeAndTreatmentId(@Param("busiCode") String busiCode,@Param("treatmentId")String treatmentId);

    List<ImSession> findGroupIdList();
}
