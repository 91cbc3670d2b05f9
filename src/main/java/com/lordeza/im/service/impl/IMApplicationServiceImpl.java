/*
 * Spring service that looks up an application entity by its app code through the repository, and
 * returns null when the code is empty or nothing matches.
 */
package com.lordeza.im.service.impl;

import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.service.IMApplicationService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IMApplicationServiceImpl implements IMApplicationService {
    @Autowired
    private ImApplicationRepository appRepository;


    @Override
    public ImApplicationEntity findAppByAppcode(String appCode) {
        // isNotEmpty rejects both null and "", so the repository is never queried with them; for
        // example, appCode "" returns null at once.
        if (StringUtils.isNotEmpty(appCode)) {
            ImApplicationEntity byAppCode = appRepository.findByAppCode(appCode);
            // A null from the repository falls through to the shared null return below.
            if (byAppCode != null) {
                return byAppCode;
            }
        }
        return null;
    }
}
