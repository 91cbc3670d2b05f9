/*
 * One group-member entry as read from JSON. It maps capitalized keys such as Member_Account, Role
 * and ShutUpUntil onto camel-case fields. Unlike the request objects, its accessors carry no
 * JsonIgnore, so Jackson pairs each getter and setter with the renamed field.
 */
package com.lordeza.im.pojo.bo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TencentJoinMemberBO {

	/**
	 * JoinTime	加群时间
	 */
	@JsonProperty("JoinTime")
	private Long joinTime;


	/**
	 * LastSendMsgTime	最后发言的时间
	 */
	@JsonProperty("LastSendMsgTime")
	private Long lastSendMsgTime;

	/**
	 * Member_Account	群成员信息
	 */
	@JsonProperty("Member_Account")
	private String memberAccount;

	/**
	 * MsgFlag	群消息过滤类型
	 */
	@JsonProperty("MsgFlag")
	private String msgFlag;

	/**
	 * Kept as a Long here, while TencentSendMsgRspBO reads its MsgSeq key as a String.
	 */
	@JsonProperty("MsgSeq")
	private Long msgSeq;

	/**
	 * Stored as the raw string from the response; nothing in this class checks its value.
	 */
	@JsonProperty("Role")
	private String role;

	/**
	 * ShutUpUntil禁言到期时间
	 */
	@JsonProperty("ShutUpUntil")
	private Long shutUpUntil;

	/**
	 * The time fields are boxed Longs, so a key missing from the JSON leaves them null rather than
	 * zero, and callers must check before unboxing.
	 */
	public Long getJoinTime() {
		return joinTime;
	}

	public void setJoinTime(Long joinTime) {
		this.joinTime = joinTime;
	}

	public Long getLastSendMsgTime() {
		return lastSendMsgTime;
	}

	public void setLastSendMsgTime(Long lastSendMsgTime) {
		this.lastSendMsgTime = lastSendMsgTime;
	}

	public String getMemberAccount() {
		return memberAccount;
	}

	public void setMemberAccount(String memberAccount) {
		this.memberAccount = memberAccount;
	}

	public String getMsgFlag() {
		return msgFlag;
	}

	public void setMsgFlag(String msgFlag) {
		this.msgFlag = msgFlag;
	}

	public Long getMsgSeq() {
		return msgSeq;
	}

	public void setMsgSeq(Long msgSeq) {
		this.msgSeq = msgSeq;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public Long getShutUpUntil() {
		return shutUpUntil;
	}

	public void setShutUpUntil(Long shutUpUntil) {
		this.shutUpUntil = shutUpUntil;
	}

	/**
	 * Prints every field, including the null ones, for logging.
	 */
	@Override
	public String toString() {
		return "TencentJoinMemberBO{" +
				"joinTime=" + joinTime +
				", lastSendMsgTime=" + lastSendMsgTime +
				", memberAccount='" + memberAccount + '\'' +
				", msgFlag='" + msgFlag + '\'' +
				", msgSeq=" + msgSeq +
				", role='" + role + '\'' +
				", shutUpUntil=" + shutUpUntil +
				'}';
	}
}
