/*
 * Response to sending a message. It holds the TencentBaseRsp fields plus the message sequence and
 * timestamp.
 */
package com.lordeza.im.pojo.bo;

import com.fasterxml.jackson.annotation.JsonProperty;

public class TencentSendMsgRspBO extends TencentBaseRsp {

	/**
	 * 消息序列号
	 */
	@JsonProperty("MsgSeq")
	private String msgSeq;

	/**
	 * 消息时间戳
	 */
	@JsonProperty("MsgTime")
	private Integer msgTime;

	/**
	 * msgSeq is a String here, while msgTime is a boxed Integer that stays null when its key is
	 * absent.
	 */
	public String getMsgSeq() {
		return msgSeq;
	}

	public void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}

	public Integer getMsgTime() {
		return msgTime;
	}

	public void setMsgTime(Integer msgTime) {
		this.msgTime = msgTime;
	}

	@Override
	public String toString() {
		return "TencentSendMsgRspBO{" +
				"msgSeq='" + msgSeq + '\'' +
				", msgTime=" + msgTime +
				'}';
	}
}
