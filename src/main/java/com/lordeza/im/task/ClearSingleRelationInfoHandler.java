/*
 * Scheduled xxl-job handler, registered as clearSingleRelationInfoHandler, that hands single-chat
 * relation cleanup to IMMsgService.
 */
package com.lordeza.im.task;

import com.lordeza.im.service.IMMsgService;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.handler.IJobHandler;
import com.xxl.job.core.handler.annotation.JobHandler;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 定时清理单聊关系信息
 */
@JobHandler(value = "clearSingleRelationInfoHandler")
@Component
public class ClearSingleRelationInfoHandler extends IJobHandler {
	
	@Autowired
	private IMMsgService imMsgService;
	
	@Override
	public ReturnT<String> execute(String param) throws Exception {
		
		String result = imMsgService.clearSingleRelationInfo();

		// Returns the service's result string with the success code; any exception propagates to
		// the job framework.
		return new ReturnT(ReturnT.SUCCESS_CODE, result);
	}
	
}
