/*
 * MyBatis mapper whose one method updates online status from the entity and returns the
 * affected-row count.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImOnlineStatusEntity;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImOnlineStatusMapper {

	public int updateIMOnlineStatus(ImOnlineStatusEntity imOnlineStatus);
}
