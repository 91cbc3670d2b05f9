/*
 * Runs the account mapper's SDK account query on a fixed schedule, logging the time before and
 * after each call so the query's duration can be read from the log.
 */
package com.lordeza.im.task;

import com.lordeza.im.repository.mapper.ImAccountMapper;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@Configuration
@EnableScheduling
public class TestTask {
    private static final Logger log = LoggerFactory.getLogger(TestTask.class);

    @Autowired
    private ImAccountMapper accountMapper;

    /**
     * The six cron fields start with seconds, so this fires at second zero of minutes 0, 5, 10 and
     * so on, every hour.
     */
    @Scheduled(cron = "0 0/5 * * * ? ")
    private void configureTasks() {
        log.info("开始执行测试sql了，当前时间是{}", LocalDateTime.now());
        accountMapper.getSdkAccountInfo();
        log.info("执行完成sql之后，完成时间是{}", LocalDateTime.now());
    }
}
