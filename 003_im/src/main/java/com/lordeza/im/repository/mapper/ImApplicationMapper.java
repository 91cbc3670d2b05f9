package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImApplication;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImApplicationMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImApplication record);

    int insertSelective(ImApplication record);

    ImApplication selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImApplication record);

    int updateByPrimaryKey(ImApplication record);

    /**
     * RefreshSigTask loads every row to map each application id to its SDK id.
     */
    List<ImApplication> findAll();
}
