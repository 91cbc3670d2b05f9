package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.ImApplicationEntity;

import java.util.List;

/**
 * findByAppCode expects one row and throws on duplicates; findByAppSdkId allows several.
 */
public interface ImApplicationRepository extends BaseRepository<ImApplicationEntity> {

    /**
     * 根据appcode 查询im应用信息
     * @param appCode
     * @return
     */
    ImApplicationEntity findByAppCode(String appCode);

    /**
     * 根据appSdkId 查询im应用信息
     * @param appSdkId
     * @return
     */
    List<ImApplicationEntity> findByAppSdkId(String appSdkId);
}
