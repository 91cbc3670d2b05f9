/*
 * Declares MyBatis data access for application records keyed by a String id; RefreshSigTask uses
 * findAll to build its application-to-SDK-id map.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImApplicationEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImApplicationMapper {
    /**
     * Write methods return the int row count MyBatis reports for the statement.
     */
    int deleteByPrimaryKey(String id);

    int insert(ImApplicationEntity record);

    int insertSelective(ImApplicationEntity record);

    ImApplicationEntity selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImApplicationEntity record);

    int updateByPrimaryKey(ImApplicationEntity record);

    /**
     * RefreshSigTask loads every row to map each application id to its SDK id.
     */
    List<ImApplicationEntity> findAll();
}
