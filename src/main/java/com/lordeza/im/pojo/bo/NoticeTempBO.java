/*
 * Plain data holder for an appointmentId, sdkAccount, sig, userId and busiCode. It has no JSON
 * annotations and no constructor beyond the default, so every value is set through setters.
 */
package com.lordeza.im.pojo.bo;

public class NoticeTempBO {


	/**
	 * 预约ID
	 */
	private String appointmentId;

	/**
	 * sdkAccount
	 */

	private String sdkAccount;

	private String sig;

	/**
	 * 用户ID
	 */
	private String userId;

	private  String busiCode;

	public String getAppointmentId() {
		return appointmentId;
	}

	public void setAppointmentId(String appointmentId) {
		this.appointmentId = appointmentId;
	}

	public String getSdkAccount() {
		return sdkAccount;
	}

	public void setSdkAccount(String sdkAccount) {
		this.sdkAccount = sdkAccount;
	}

	public String getSig() {
		return sig;
	}

	public void setSig(String sig) {
		this.sig = sig;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getBusiCode() {
		return busiCode;
	}

	public void setBusiCode(String busiCode) {
		this.busiCode = busiCode;
	}

	/**
	 * Includes all five fields in the output, sig among them, so any place that logs this object
	 * also writes that value.
	 */
	@Override
	public String toString() {
		return "NoticeTempBO{" +
				"appointmentId='" + appointmentId + '\'' +
				", sdkAccount='" + sdkAccount + '\'' +
				", sig='" + sig + '\'' +
				", userId='" + userId + '\'' +
				", busiCode='" + busiCode + '\'' +
				'}';
	}
}
