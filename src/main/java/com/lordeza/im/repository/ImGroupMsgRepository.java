/*
 * Repository for group message rows: callers find or update a message by its client message id,
 * fetch messages of one status among API message ids, and read the largest msgId. The status
 * update runs within a transaction and clears the persistence context afterward, so entities
 * loaded earlier must be read again to see the new status.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImGroupMsgEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * im 群消息信息表 repository 接口
 * </p>
 */
public interface ImGroupMsgRepository extends BaseRepository<ImGroupMsgEntity> {

    /**
     * 根据客户端消息id 查询出消息实体类信息
     *
     * @param clientMsgId
     * @return
     */
    ImGroupMsgEntity findByClientMsgId(String clientMsgId);

    /**
     * 修改消息状态
     *
     * @param clientMsgId
     * @param status
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = " update ImGroupMsgEntity m set  m.status =?2 where m.clientMsgId = ?1")
    void updateGroupMessageStatus(String clientMsgId, int status);


    /**
     * 根据 状态、apiMsgIds 查询出，转发到终端的消息
     *
     * @param status
     * @param apiMsgIds
     * @return
     */
    @Query(value = " select m from ImGroupMsgEntity m where m.status = ?1 and m.apiMsgId in ( ?2 )")
    List<ImGroupMsgEntity> findAllByStatusAndApiMsgId(int status, List<String> apiMsgIds);

    /**
     * Derived-query counterpart of findAllByStatusAndApiMsgId; the In suffix binds the list to an
     * IN clause.
     */
    List<ImGroupMsgEntity> findAllByStatusAndApiMsgIdIn(int status, List<String> apiMsgIds);

    /**
     * MAX over an empty table yields null, so callers must handle a null Long.
     */
    @Query(value = "select MAX(bean.msgId) as msgId from ImGroupMsgEntity bean")
    Long findByMsgIdMax();

}
