package com.lordeza.im.service;

import com.lordeza.im.pojo.entity.ImApplicationEntity;

/**
 * im应用服务
 */
public interface IMApplicationService {

	   /**
     * 通过应用码查询应用信息
     * @param appCode
     * @return
     */
    ImApplicationEntity findAppByAppcode(String appCode);
	
}
