/*
 * Reads and bulk-removes ImMemberJskfEntity rows through Spring Data JPA: the members of one
 * session, and a JPQL delete over an inclusive creation-time window whose clearAutomatically flag
 * clears the persistence context afterwards, so stale loaded entities are not reused.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImMemberJskfEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

/**
 * <p>
 * im 会话成员信息表（jskf） repository接口
 * </p>
 */
public interface ImMemberJskfRepository extends BaseRepository<ImMemberJskfEntity> {

    /**
     * Spring Data derives this query from the method name as an equality match on sessionId; it
     * returns an empty list, not null, when the session has no members.
     */
    List<ImMemberJskfEntity> findBySessionId(String sessionId);

    /**
     * 删除创建时间在 [startDate, endDate] 内的成员
     */
    @Modifying(clearAutomatically = true)
    @Transactional
    @Query(value = "delete from ImMemberJskfEntity bean where bean.createDateTime >= :startDate and bean.createDateTime <= :endDate")
    int deleteSeverDaysImMemberData(@Param("startDate") String startDate, @Param("endDate") String endDate);
}
