/*
 * Spring Data repository for jskf member history; its derived query lists every history member of
 * one session.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImMemberJskfHistoryEntity;

import java.util.List;

/**
 * <p>
 * im 会话成员信息历史表（jskf） repository接口
 * </p>
 */
public interface ImMemberJskfHistoryRepository extends BaseRepository<ImMemberJskfHistoryEntity> {

    List<ImMemberJskfHistoryEntity> findBySessionId(String sessionId);
}
