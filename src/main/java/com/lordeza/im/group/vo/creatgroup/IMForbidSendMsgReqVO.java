/*
 * Request body that names a group, a list of member accounts and a shut-up time. It serializes
 * them with the capitalized keys GroupId, Members_Account and ShutUpTime. Every getter and setter
 * is marked JsonIgnore, so the annotated fields supply those keys.
 */
package com.lordeza.im.group.vo.creatgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 禁止用户发言
 */
public class IMForbidSendMsgReqVO {

	/**
	 * 群ID
	 */
	@JsonProperty("GroupId")
	private String groupId;

	/**
	 * 被操作的账号
	 */
	@JsonProperty("Members_Account")
	private List<String> membersAccount;

	/**
	 * 禁言时间
	 */
	@JsonProperty("ShutUpTime")
	private Integer shutUpTime;

	/**
	 * Ignoring the accessors keeps each property under its field's key instead of a name taken
	 * from the method, such as groupId.
	 */
	@JsonIgnore
	public String getGroupId() {
		return groupId;
	}

	@JsonIgnore
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@JsonIgnore
	public List<String> getMembersAccount() {
		return membersAccount;
	}

	@JsonIgnore
	public void setMembersAccount(List<String> membersAccount) {
		this.membersAccount = membersAccount;
	}

	@JsonIgnore
	public Integer getShutUpTime() {
		return shutUpTime;
	}

	@JsonIgnore
	public void setShutUpTime(Integer shutUpTime) {
		this.shutUpTime = shutUpTime;
	}

	@Override
	public String toString() {
		return "IMForbidSendMsgReqVO{" +
				"groupId='" + groupId + '\'' +
				", membersAccount=" + membersAccount +
				", shutUpTime=" + shutUpTime +
				'}';
	}
}
