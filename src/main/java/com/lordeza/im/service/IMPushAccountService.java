package com.lordeza.im.service;

import java.util.List;

/**
 * Returns nothing, so callers cannot tell whether the push succeeded.
 */
public interface IMPushAccountService {
	/**
	 * 推送即时通讯账号
	 * @param appSdkId 应用的SDKAppID
	 */
	 void pushAccount( String appSdkId,List<String> sdkAccountList);
	
}
