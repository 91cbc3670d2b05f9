/*
 * Scheduled xxl-job handler, registered as clearAccountInfoHandler, that clears temporary account
 * info through the account service and returns the service's text as the job result.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMAccountService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 *  clear account info Job<br/>
 *
 */
@JobHandler("clearAccountInfoHandler")
@Component
public class ClearAccountInfoHandler extends IJobHandler {

    @Autowired
    private IMAccountService imAccountService;

    @Override
    public ReturnT<String> execute(String s) throws Exception {
        String result = imAccountService.clearAllTempAccountInfo();
        // The success code is returned for whatever text the service gives back; an exception from
        // the service propagates out of execute instead.
        return new ReturnT(ReturnT.SUCCESS_CODE,result);
    }
}
