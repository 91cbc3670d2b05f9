package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.vo.IMSessionRespVo;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface ImSessionMapper {

    List<IMSessionRespVo> getSessionInfo(@Param("treatmentIds") List<String> treatmentIds,
                                         @Param("startDate") String startDate, @Param("endDate") String endDate);

}
