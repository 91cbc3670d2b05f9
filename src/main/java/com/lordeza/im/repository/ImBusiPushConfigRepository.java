/*
 * Integer-keyed repository for push configuration rows, outside BaseRepository; its derived finder
 * returns the row matching both push type and business code.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * <p>
 * 业务消息推送配置 Repository
 * </p>
 */
@Repository
public interface ImBusiPushConfigRepository extends JpaRepository<IMBusiPushConfigEntity, Integer> {

    IMBusiPushConfigEntity findByPushTypeAndBusiCode(String pushType, String busiCode);

}
