package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImMessageEntity;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * 单聊消息信息表 Repository 接口
 * </p>
 */
public interface ImMessageRepository extends BaseRepository<ImMessageEntity> {

    /**
     * 根据客户端消息id查询消息信息
     *
     * @param clientMsgId  客户端消息id
     * @return
     */
    Optional<ImMessageEntity> findByClientMsgId(String clientMsgId);

    /**
     * 根据状态和 apiMsgIds 查询消息列表
     *
     * @param status
     * @param apiMsgIds
     * @return
     */
    @Query(value = " select  m.*   from im_message m  where m.status = ?1  and m.api_msg_id in ( ?2 ) ", nativeQuery = true)
    List<ImMessageEntity> findAllByStatusAndApiMsgIds(int status, List<String> apiMsgIds);

    /**
     * 根据 client_msg_id 修改该消息的状态
     *
     * @param clientMsgId
     * @param status
     * @return
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = " update ImMessageEntity m set  m.status =?2 where m.clientMsgId = ?1")
    int updateSingleMessageStatus(String clientMsgId, Integer status);

    /**
     * Derived counterpart of the native findAllByStatusAndApiMsgIds; Spring expands the list into
     * the IN clause.
     */
    List<ImMessageEntity> findAllByStatusAndApiMsgIdIn(int status, List<String> apiMsgIds);

    /**
     * Returns null, not 0, when im_message has no rows.
     */
    @Query(value = "select MAX(bean.msgId) as msgId from ImMessageEntity bean")
    Long findByMsgIdMax();
}
