/*
 * Scheduled xxl-job handler, registered as updateTencentSigHandler, that runs the sig service's
 * update job and returns its text as the job result.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMSigService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * update tencent sig Job<br/>
 *
 */
@JobHandler("updateTencentSigHandler")
@Component
public class UpdateTencentSigHandler extends IJobHandler {

    @Autowired
    private IMSigService sigService;

    @Override
    public ReturnT<String> execute(String s) throws Exception {

        String result = sigService.updateSigJob();
        // Any value the service returns, null included, is wrapped with the success code; only a
        // thrown exception escapes execute.
        return new ReturnT(ReturnT.SUCCESS_CODE,result);
    }

}
