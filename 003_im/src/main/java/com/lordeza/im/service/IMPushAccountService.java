package com.lordeza.im.service;

import java.util.List;

/**
 * Returns nothing, so callers cannot tell whether the push succeeded.
 */
public interface IMPushAccountService {
	/**
	 * 推送即时通讯账号
	 * @param account 即时通讯账号
	 */
	 void pushAccount( String account,List<String> sdkAccountList);
	
}
