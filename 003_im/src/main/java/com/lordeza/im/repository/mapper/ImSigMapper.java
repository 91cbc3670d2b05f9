package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImSig;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImSigMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImSig record);

    int insertSelective(ImSig record);

    ImSig selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImSig record);

    int updateByPrimaryKeyWithBLOBs(ImSig record);

    int updateByPrimaryKey(ImSig record);

    /**
     * RefreshSigTask passes the current date string and regenerates the sig of every row returned.
     */
    List<ImSig> findNeedRefreshImSig(String currentDate);
}
