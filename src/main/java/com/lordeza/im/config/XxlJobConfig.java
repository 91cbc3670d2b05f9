/*
 * Builds the application's XXL-JOB executor by copying seven xxl.job.* properties into an
 * XxlJobSpringExecutor and returning it as a Spring bean, so every setting comes from
 * configuration and none is set in code.
 */
package com.lordeza.im.config;

import com.xxl.job.core.executor.impl.XxlJobSpringExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * XXL-JOB executor: registers the @JobHandler beans of task/ under their names, listens for the
 * admin's triggers on xxl.job.executor.port and registers itself with the admin at
 * xxl.job.admin.addresses.
 */
@Configuration
public class XxlJobConfig {
    private static final Logger log = LoggerFactory.getLogger(XxlJobConfig.class);

    @Value("${xxl.job.admin.addresses}")
    private String adminAddresses;
    @Value("${xxl.job.executor.appname}")
    private String appName;
    @Value("${xxl.job.executor.ip}")
    private String ip;
    /**
     * Bound as an int, so a non-numeric xxl.job.executor.port value fails at startup with a
     * conversion error rather than later, when a job is triggered.
     */
    @Value("${xxl.job.executor.port}")
    private int port;
    @Value("${xxl.job.accessToken}")
    private String accessToken;
    @Value("${xxl.job.executor.logpath}")
    private String logPath;
    @Value("${xxl.job.executor.logretentiondays}")
    private int logRetentionDays;

    @Bean
    public XxlJobSpringExecutor xxlJobExecutor() {
        // Logs only the app name, port and admin addresses, so the access token is kept out of the
        // log.
        log.info("xxl-job executor {} on port {}, admin {}", appName, port, adminAddresses);
        XxlJobSpringExecutor executor = new XxlJobSpringExecutor();
        executor.setAdminAddresses(adminAddresses);
        executor.setAppName(appName);
        executor.setIp(ip);
        executor.setPort(port);
        executor.setAccessToken(accessToken);
        executor.setLogPath(logPath);
        executor.setLogRetentionDays(logRetentionDays);
        return executor;
    }
}
