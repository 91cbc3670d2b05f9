/*
 * Provides the IdWorker bean, with worker and datacenter ids fixed at zero, and a nextId shortcut
 * for ordered long ids.
 */
package com.lordeza.im.config;

import com.tormeria.framework.utils.IdWorker;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SnowIdConfig {

    //这里采用单机雪花
    private Integer workerId = 0;
    private Integer datacenterId = 0;

    /**
     * description: 生成有序数据
     *
     * @return long
     */
    public long nextId() {

        // Inside a proxied @Configuration class, this call returns the singleton IdWorker bean
        // rather than building a new one.
        return this.snowflake().nextId();
    }

    @Bean
    public IdWorker snowflake() {
        return new IdWorker(workerId,datacenterId);
    }


}
