/*
 * Scheduled xxl-job handler, registered as iMTimerPushMsgToBusiHandler, that logs each trigger
 * time and then runs the business push service's circular push, returning its text as a success
 * result.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMBusiPushService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * push msg Job
 *
 */
@JobHandler("iMTimerPushMsgToBusiHandler")
@Component
public class iMTimerPushMsgToBusiHandler extends IJobHandler {

    private static final Logger log = LoggerFactory.getLogger(iMTimerPushMsgToBusiHandler.class);

    @Autowired
    private IMBusiPushService busiPushService;

    @Override
    public ReturnT<String> execute(String s) throws Exception {
        // The message marks a timed business push; string concatenation builds it even when info
        // logging is disabled.
        log.info("xxl=>定时业务推送" + LocalDateTime.now());
        String result = busiPushService.circularPush();
        return new ReturnT(ReturnT.SUCCESS_CODE, result);
    }
}
