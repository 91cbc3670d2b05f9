package com.lordeza.im.pojo.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Common part of every IM cloud REST reply: {"ActionStatus": "OK" | "FAIL", "ErrorInfo": "..."}.
 * Jackson reads the capitalised keys through @JsonProperty; fastjson matches them ignoring case.
 */
public class TencentBaseRsp {

	/**
	 * 请求处理的结果，OK 表示处理成功，FAIL 表示失败
	 */
	@JsonProperty("ActionStatus")
	private String actionStatus;

	/**
	 * 错误信息
	 */
	@JsonProperty("ErrorInfo")
	private String errorInfo;

	@JsonIgnore
	public String getActionStatus() {
		return actionStatus;
	}

	@JsonIgnore
	public void setActionStatus(String actionStatus) {
		this.actionStatus = actionStatus;
	}

	@JsonIgnore
	public String getErrorInfo() {
		return errorInfo;
	}

	@JsonIgnore
	public void setErrorInfo(String errorInfo) {
		this.errorInfo = errorInfo;
	}

	@Override
	public String toString() {
		return "TencentBaseRsp{" +
				"actionStatus='" + actionStatus + '\'' +
				", errorInfo='" + errorInfo + '\'' +
				'}';
	}
}
