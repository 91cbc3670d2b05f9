/*
 * MyBatis mapper for IM accounts keyed by a String id. It offers single-row insert, fetch, update
 * and delete, the sdk account of one user within one application, and a list of sdk account
 * strings.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImAccountEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ImAccountMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImAccountEntity record);

    int insertSelective(ImAccountEntity record);

    ImAccountEntity selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImAccountEntity record);

    int updateByPrimaryKey(ImAccountEntity record);

    /**
     * Returns one String, so MyBatis raises an error when more than one row matches.
     */
    String getSdkAccountByUserIdAndAppCode(@Param("userId") String userId, @Param("appCode") String appCode);

    List<String> getSdkAccountInfo();
}
