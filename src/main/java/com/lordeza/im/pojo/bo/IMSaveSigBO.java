package com.lordeza.im.pojo.bo;

/**
 * What IMSigService.saveSig needs to create or refresh the user sig of one IM account: the
 * application's SDKAppID and key, the account's sdk account and its im_account id.
 */
public class IMSaveSigBO {

	private String sdkAppId;

	private String sdkAppKey;

	private String sdkAccount;

	private String accountId;

	public IMSaveSigBO() {
	}

	/**
	 * The order is sdkAppId, sdkAppKey, sdkAccount, accountId; all are Strings.
	 */
	public IMSaveSigBO(String sdkAppId, String sdkAppKey, String sdkAccount, String accountId) {
		this.sdkAppId = sdkAppId;
		this.sdkAppKey = sdkAppKey;
		this.sdkAccount = sdkAccount;
		this.accountId = accountId;
	}

	public String getSdkAppId() {
		return sdkAppId;
	}

	public void setSdkAppId(String sdkAppId) {
		this.sdkAppId = sdkAppId;
	}

	public String getSdkAppKey() {
		return sdkAppKey;
	}

	public void setSdkAppKey(String sdkAppKey) {
		this.sdkAppKey = sdkAppKey;
	}

	public String getSdkAccount() {
		return sdkAccount;
	}

	public void setSdkAccount(String sdkAccount) {
		this.sdkAccount = sdkAccount;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	/**
	 * Logged by callers, so the application key is left out.
	 */
	@Override
	public String toString() {
		return "IMSaveSigBO{" +
				"sdkAppId='" + sdkAppId + '\'' +
				", sdkAccount='" + sdkAccount + '\'' +
				", accountId='" + accountId + '\'' +
				'}';
	}
}
