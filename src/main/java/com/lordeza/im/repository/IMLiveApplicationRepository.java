package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.IMLiveApplicationEntity;

/**
 * <p>
 * 直播应用维护 Repository
 * </p>
 */
public interface IMLiveApplicationRepository extends BaseRepository<IMLiveApplicationEntity> {

}
