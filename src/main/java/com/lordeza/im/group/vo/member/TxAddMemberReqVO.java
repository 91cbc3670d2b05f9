/*
 * Request for adding members to a group, holding a group id and a list of TxMemReqVO entries. Each
 * entry serializes as an object with a Member_Account key, and the list goes out under MemberList.
 */
package com.lordeza.im.group.vo.member;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * 腾讯加人接口-请求
 *
 */
public class TxAddMemberReqVO {

	@JsonProperty("GroupId")
	private String groupId;

	/**
	 * Each element is a wrapper object, not a plain account string.
	 */
	@JsonProperty("MemberList")
	private List<TxMemReqVO> memberList;

	@JsonIgnore
	public String getGroupId() {
		return groupId;
	}

	@JsonIgnore
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@JsonIgnore
	public List<TxMemReqVO> getMemberList() {
		return memberList;
	}

	@JsonIgnore
	public void setMemberList(List<TxMemReqVO> memberList) {
		this.memberList = memberList;
	}

	@Override
	public String toString() {
		return "TxAddMemberReqVO{" +
				"groupId='" + groupId + '\'' +
				", memberList=" + memberList +
				'}';
	}
}
