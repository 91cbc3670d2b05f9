package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImGroupMsgRelationEntity;

/**
 * <p>
 * 群消息发送实时记录表 repository
 * </p>
 */
public interface ImGroupMsgRelationRepository extends BaseRepository<ImGroupMsgRelationEntity> {

}
