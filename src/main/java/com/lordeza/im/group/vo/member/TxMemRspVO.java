/*
 * Holds one member's result from the IM cloud add-member reply. Jackson maps the capitalised keys
 * through the annotated fields, while every accessor is marked @JsonIgnore.
 */
package com.lordeza.im.group.vo.member;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One MemberList entry of TxAddMemberRspVO: the account and its add result
 * (0 失败，1 成功，2 已是群成员，3 等待审批).
 */
public class TxMemRspVO {
	@JsonProperty("Member_Account")
	private String memberAccount;

	/**
	 * Integer rather than int, so a reply that lacks the Result key leaves null instead of a code
	 * that looks like 0 (失败).
	 */
	@JsonProperty("Result")
	private Integer result;

	@JsonIgnore
	public String getMemberAccount() {
		return memberAccount;
	}

	@JsonIgnore
	public void setMemberAccount(String memberAccount) {
		this.memberAccount = memberAccount;
	}

	@JsonIgnore
	public Integer getResult() {
		return result;
	}

	@JsonIgnore
	public void setResult(Integer result) {
		this.result = result;
	}

	@Override
	public String toString() {
		return "TxMemRspVO{" +
				"memberAccount='" + memberAccount + '\'' +
				", result=" + result +
				'}';
	}
}
