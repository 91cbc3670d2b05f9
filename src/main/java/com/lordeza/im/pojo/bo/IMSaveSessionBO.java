/*
 * Plain data holder for busiCode, busiNodeCode, treatmentId, createUser and sessionType. It is
 * built through one of two positional constructors, or through the no-argument one plus setters.
 */
package com.lordeza.im.pojo.bo;

public class IMSaveSessionBO {

	private String busiCode;

	private String busiNodeCode;

	private String treatmentId;

	private String createUser;

	private String sessionType;

	/**
	 * Leaves busiNodeCode null; the other four fields are set in the order given.
	 */
	public IMSaveSessionBO(String busiCode, String treatmentId, String createUser ,String sessionType) {
		this.busiCode = busiCode;
		this.treatmentId = treatmentId;
		this.createUser = createUser;
		this.sessionType = sessionType;
	}

	/**
	 * Takes busiNodeCode first, then the same four arguments in the same order as the
	 * four-argument form. Every parameter is a String, so a swapped position compiles without
	 * error; callers must keep this order.
	 */
	public IMSaveSessionBO(String busiNodeCode,String busiCode, String treatmentId, String createUser ,String sessionType) {
		this.busiNodeCode = busiNodeCode;
		this.busiCode = busiCode;
		this.treatmentId = treatmentId;
		this.createUser = createUser;
		this.sessionType = sessionType;
	}

	public String getSessionType() {
		return sessionType;
	}

	public void setSessionType(String sessionType) {
		this.sessionType = sessionType;
	}

	/**
	 * Leaves every field null, so each value must then come from a setter.
	 */
	public IMSaveSessionBO() {
	}

	public String getBusiCode() {
		return busiCode;
	}

	public void setBusiCode(String busiCode) {
		this.busiCode = busiCode;
	}

	public String getTreatmentId() {
		return treatmentId;
	}

	public void setTreatmentId(String treatmentId) {
		this.treatmentId = treatmentId;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getBusiNodeCode() {
		return busiNodeCode;
	}

	public void setBusiNodeCode(String busiNodeCode) {
		this.busiNodeCode = busiNodeCode;
	}

	@Override
	public String toString() {
		return "IMSaveSessionBO{" +
				"busiCode='" + busiCode + '\'' +
				", busiNodeCode='" + busiNodeCode + '\'' +
				", treatmentId='" + treatmentId + '\'' +
				", createUser='" + createUser + '\'' +
				", sessionType='" + sessionType + '\'' +
				'}';
	}
}
