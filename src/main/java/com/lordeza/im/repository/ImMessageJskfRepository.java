package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImMessageJskfEntity;

import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 单聊消息信息表（jskf） Repository 接口
 * </p>
 */
public interface ImMessageJskfRepository extends BaseRepository<ImMessageJskfEntity> {

    /**
     * 根据客户端消息id查询消息信息
     */
    Optional<ImMessageJskfEntity> findByClientMsgId(String clientMsgId);

    /**
     * 根据 client_msg_id 修改该消息的状态
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = " update ImMessageJskfEntity m set  m.status =?2 where m.clientMsgId = ?1")
    int updateSingleMessageStatus(String clientMsgId, Integer status);

    /**
     * 0 when im_message_jskf has no rows, so the first msgId is 1.
     */
    @Query(value = "select COALESCE(MAX(bean.msgId), 0) as msgId from ImMessageJskfEntity bean")
    Long findByMsgIdMax();

    /**
     * 删除创建时间在 [startDate, endDate] 内的消息
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = "delete from ImMessageJskfEntity bean where bean.createDateTime >= :startDate and bean.createDateTime <= :endDate")
    int deleteSeverDaysMessageData(@Param("startDate") String startDate, @Param("endDate") String endDate);
}
