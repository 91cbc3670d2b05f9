/*
 * Repository for account rows scoped by application: derived finders look an account up by app and
 * user id, or by sdk account alone or within one app, and a JPQL query loads one app's accounts
 * among given user ids.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImAccountEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ImAccountRepository extends BaseRepository<ImAccountEntity>{

    /**
     * Derived queries bind arguments by position, so appUserId fills the userId property.
     */
    ImAccountEntity findByAppIdAndUserId(String appId, String appUserId);

    /**
     * 查询user 的在线状态
     *
     * @param appId
     * @param userIds
     * @return
     */
    @Query(value = "from ImAccountEntity bean where bean.appId =:appId and bean.userId in (:userId)")
    List<ImAccountEntity> queryOnLineStatus(@Param("appId") String appId, @Param("userId") List<String> userIds);

    /**
     * 根据sdk_account 查询信息
     */
    List<ImAccountEntity> findBySdkAccount(String sdkAccount);

    ImAccountEntity findByAppIdAndSdkAccount(String appId, String sdkAccount);
}
