/*
 * Groups two jobs in a Spring configuration class: one logs the current time and runs the
 * signature service's update job, and the other logs and starts the push service's circular push.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.service.IMSigService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Registering the class as configuration lets EnableScheduling switch on Spring's task scheduling
 * for the context.
 */
@Configuration
@EnableScheduling
public class TimerTask {

	private static final Logger log = LoggerFactory.getLogger(TimerTask.class);

	@Autowired
	private IMSigService sigService;
	@Autowired
	private IMBusiPushService busiPushService;

	/**
	 * Logs before delegating, so the log shows when each run began.
	 */
	private void configureTasks() {
		log.info("执行定时任务--更新即将过期的usersig" + LocalDateTime.now());
		sigService.updateSigJob();
	}

	private void circularPushTasks() {
		log.info("定时业务推送" + LocalDateTime.now());
		busiPushService.circularPush();
	}
}
