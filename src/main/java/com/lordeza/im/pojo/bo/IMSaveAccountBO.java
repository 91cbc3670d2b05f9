/*
 * Plain data holder for an app id, app code, user id, formNick and head logo. It has no JSON
 * annotations, so any mapping uses the Java field names. Callers fill it through one of three
 * constructors or through the setters.
 */
package com.lordeza.im.pojo.bo;

public class IMSaveAccountBO {

	private String appId;

	private String appCode;

	private String userId;

	private String formNick;

	private String headLogo;

	/**
	 * Leaves every field null, for callers that fill the bean through setters.
	 */
	public IMSaveAccountBO() {
	}

	/**
	 * Leaves headLogo null; use the five-argument form when a logo is known.
	 */
	public IMSaveAccountBO(String appId, String appCode, String userId, String formNick) {
		this.appId = appId;
		this.appCode = appCode;
		this.userId = userId;
		this.formNick = formNick;
	}

	/**
	 * Sets all five fields. The arguments are positional Strings, so swapping two of them still
	 * compiles.
	 */
	public IMSaveAccountBO(String appId, String appCode, String userId, String formNick, String headLogo) {
		this.appId = appId;
		this.appCode = appCode;
		this.userId = userId;
		this.formNick = formNick;
		this.headLogo = headLogo;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getFormNick() {
		return formNick;
	}

	public void setFormNick(String formNick) {
		this.formNick = formNick;
	}

	public String getHeadLogo() {
		return headLogo;
	}

	public void setHeadLogo(String headLogo) {
		this.headLogo = headLogo;
	}

	@Override
	public String toString() {
		return "IMSaveAccountBO{" +
				"appId='" + appId + '\'' +
				", appCode='" + appCode + '\'' +
				", userId='" + userId + '\'' +
				", formNick='" + formNick + '\'' +
				", headLogo='" + headLogo + '\'' +
				'}';
	}
}
