/*
 * Request for removing members from a group. It carries the group id and the accounts to remove
 * under the keys GroupId and MemberToDel_Account.
 */
package com.lordeza.im.group.vo.member;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 腾讯解人接口
 */
public class TxDelMemberReqVO {

	@JsonProperty("GroupId")
	private String groupId;


	/**
	 * Unlike the add request, the accounts here are plain strings, not wrapper objects.
	 */
	@JsonProperty("MemberToDel_Account")
	private List<String> memberToDelAccount;

	@JsonIgnore
	public String getGroupId() {
		return groupId;
	}

	@JsonIgnore
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@JsonIgnore
	public List<String> getMemberToDelAccount() {
		return memberToDelAccount;
	}

	@JsonIgnore
	public void setMemberToDelAccount(List<String> memberToDelAccount) {
		this.memberToDelAccount = memberToDelAccount;
	}

	/**
	 * Used for logging and prints the account list in the list's own string form.
	 */
	@Override
	public String toString() {
		return "TxDelMemberReqVO{" +
				"groupId='" + groupId + '\'' +
				", memberToDelAccount=" + memberToDelAccount +
				'}';
	}
}
