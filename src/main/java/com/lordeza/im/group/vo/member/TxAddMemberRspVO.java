/*
 * Response to the add-member request. It combines the common TencentBaseRsp fields with a
 * per-member result list read from the MemberList key.
 */
package com.lordeza.im.group.vo.member;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeza.im.pojo.bo.TencentBaseRsp;

import java.util.List;

/**
 * 腾讯加人接口- 响应
 */
public class TxAddMemberRspVO extends TencentBaseRsp {

	@JsonProperty("MemberList")
	private List<TxMemRspVO> memberList;

	@JsonIgnore
	public List<TxMemRspVO> getMemberList() {
		return memberList;
	}

	@JsonIgnore
	public void setMemberList(List<TxMemRspVO> memberList) {
		this.memberList = memberList;
	}

	/**
	 * Prints only the member list, not the inherited fields.
	 */
	@Override
	public String toString() {
		return "TxAddMemberRspVO{" +
				"memberList=" + memberList +
				'}';
	}
}
