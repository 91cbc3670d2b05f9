/*
 * Group-member listing response. It holds the common TencentBaseRsp fields plus the MemberList
 * array, with each element read into a TencentJoinMemberBO.
 */
package com.lordeza.im.pojo.bo;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class TencentGetMemberRspBO extends TencentBaseRsp{

	/**
	 * MemberList	群成员信息
	 */
	@JsonProperty("MemberList")
	private List<TencentJoinMemberBO> memberList;

	public List<TencentJoinMemberBO> getMemberList() {
		return memberList;
	}

	public void setMemberList(List<TencentJoinMemberBO> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Omits the inherited fields.
	 */
	@Override
	public String toString() {
		return "TencentGetMemberRspBO{" +
				"memberList=" + memberList +
				'}';
	}
}
