package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.IMBusiPushLogEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 业务消息推送日志表 Repository
 * </p>
 */
@Repository
public interface ImBusiPushLogRepository extends JpaRepository<IMBusiPushLogEntity, Integer> {

}
