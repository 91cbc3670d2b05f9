package com.lordeza.im.pojo.bo;

/**
 * What the asynchronous group member check needs: the local session, the IM cloud group and the
 * im_application id whose admin account makes the calls.
 */
public class CheckGroupMembersBO {

	private String sessionId;

	private String groupId;

	private String appId;

	public CheckGroupMembersBO() {
	}

	public CheckGroupMembersBO(String sessionId, String groupId, String appId) {
		this.sessionId = sessionId;
		this.groupId = groupId;
		this.appId = appId;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	@Override
	public String toString() {
		return "CheckGroupMembersBO{" +
				"sessionId='" + sessionId + '\'' +
				", groupId='" + groupId + '\'' +
				", appId='" + appId + '\'' +
				'}';
	}
}
