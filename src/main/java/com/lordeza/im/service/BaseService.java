/*
 * Abstract base that gives subclasses the Tencent IM and video base URLs, injected from
 * configuration.
 */
package com.lordeza.im.service;

import org.springframework.beans.factory.annotation.Value;

public abstract class BaseService {

    @Value("${tencent.imUrl}")
    protected String txImUrl;

    @Value("${tencent.videoUrl}")
    protected String txVideoUrl;




}
