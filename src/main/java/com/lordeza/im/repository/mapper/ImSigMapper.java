/*
 * Declares MyBatis data access for sig records keyed by a String id; RefreshSigTask selects rows
 * due for refresh by date and writes each regenerated sig back through
 * updateByPrimaryKeySelective.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImSigEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImSigMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImSigEntity record);

    int insertSelective(ImSigEntity record);

    ImSigEntity selectByPrimaryKey(String id);

    /**
     * RefreshSigTask calls this once per row, right after setting the new account sig.
     */
    int updateByPrimaryKeySelective(ImSigEntity record);

    int updateByPrimaryKeyWithBLOBs(ImSigEntity record);

    int updateByPrimaryKey(ImSigEntity record);

    /**
     * RefreshSigTask passes the current date string and regenerates the sig of every row returned.
     */
    List<ImSigEntity> findNeedRefreshImSig(String currentDate);
}
