package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImSigEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

/**
 * <p>
 * im 账号sig 信息表 repository接口
 * </p>
 */
public interface ImSigRepository extends BaseRepository<ImSigEntity>  {

    /**
     * 根据 accountId 获取到 sig对象
     *
     * @param accountId
     * @return
     */
    ImSigEntity findByAccountId(String accountId);

    /**
     * 查询出过期的 sig
     *
     * @param sysDateTime
     * @return
     */
    List<ImSigEntity>  findByCloseDate(String sysDateTime);

    /**
     * 查询出小于当前日期的 sig签名
     *
     * @param closeDate
     * @return
     */
    List<ImSigEntity>  findByCloseDateBefore(String closeDate);

    /**
     * Native query; Spring expands accountIds into the IN list. Unlike findByAccountId, several
     * rows per account do not throw here.
     */
    @Query(value = " select  s.*  from im_sig s  where s.account_id in ( ?1 )",nativeQuery = true)
    List<ImSigEntity> findAllSignByAccountIds(List<String> accountIds);
}
