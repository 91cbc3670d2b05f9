/*
 * Job handler registered with XXL-JOB as uploadAudioMsgToBusiHandler; each time the scheduler runs
 * it, it calls the media service's audio-message upload and returns that call's text as the job
 * result.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.MediaProcessService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 上传音频消息到业务端的定时任务
 *
 */
@JobHandler(value = "uploadAudioMsgToBusiHandler")
@Component
public class UploadAudioMsgToBusiHandler extends IJobHandler {

    @Autowired
    private MediaProcessService mediaProcessService;

    @Override
    public ReturnT<String> execute(String s) throws Exception {
        String result = mediaProcessService.uploadAudioMsg();
        // The job parameter s is not used; the success code is returned whenever uploadAudioMsg
        // returns, while any exception it throws propagates out of execute.
        return new ReturnT(ReturnT.SUCCESS_CODE,result);
    }

}
