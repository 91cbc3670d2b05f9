/*
 * Runs a cron job twice a day that logs the current time and then hands the work to
 * IMSigService.updateSigJob; @EnableScheduling on this class turns on Spring's scheduled-method
 * processing.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMSigService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class UpdateTencentUserSigTask {
    private static final Logger log = LoggerFactory.getLogger(UpdateTencentUserSigTask.class);

    @Autowired
    private IMSigService sigService;


    @Scheduled(cron = "0 0 1,6 * * ? ")//runs daily at 01:00 and 06:00
    private void configureTasks() {
        log.info("执行定时任务--更新即将过期的usersig" + LocalDateTime.now());
        sigService.updateSigJob();
    }
}
