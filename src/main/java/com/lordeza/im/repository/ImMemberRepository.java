/*
 * Repository for session member rows, with a derived finder returning every member of one session.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImMemberEntity;

import java.util.List;

/**
 * <p>
 * im 会话成员信息表 repository接口
 * </p>
 */
public interface ImMemberRepository extends BaseRepository<ImMemberEntity>  {

    List<ImMemberEntity> findBySessionId(String sessionId);
}
