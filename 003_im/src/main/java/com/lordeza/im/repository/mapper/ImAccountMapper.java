package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImAccount;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ImAccountMapper {
    int deleteByPrimaryKey(String id);

    int insert(ImAccount record);

    int insertSelective(ImAccount record);

    ImAccount selectByPrimaryKey(String id);

    int updateByPrimaryKeySelective(ImAccount record);

    int updateByPrimaryKey(ImAccount record);

    String getSdkAccountByUserIdAndAppCode(@Param("userId") String userId, @Param("appCode") String appCode);

    List<String> getSdkAccountInfo();
}
