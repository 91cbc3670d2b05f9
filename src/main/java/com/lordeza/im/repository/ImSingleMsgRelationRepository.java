package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSingleMsgRelationEntity;

/**
 * <p>
 * 单聊消息发送实时记录表 repository
 * </p>
 */
public interface ImSingleMsgRelationRepository extends BaseRepository<ImSingleMsgRelationEntity>{

}
