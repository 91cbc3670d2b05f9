/*
 * One member entry in an add-member request, serialized as an object whose only key is
 * Member_Account.
 */
package com.lordeza.im.group.vo.member;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class TxMemReqVO {
	@JsonProperty("Member_Account")
	private String memberAccount;

	/**
	 * The accessors are hidden from Jackson, so the field's key is used.
	 */
	@JsonIgnore
	public String getMemberAccount() {
		return memberAccount;
	}

	@JsonIgnore
	public void setMemberAccount(String memberAccount) {
		this.memberAccount = memberAccount;
	}

	@Override
	public String toString() {
		return "TxMemReqVO{" +
				"memberAccount='" + memberAccount + '\'' +
				'}';
	}
}
