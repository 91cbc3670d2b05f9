package com.lordeza.im.mail.bo;

/**
 * Plain-text mail: the title from BaseSendMailBO plus the text body.
 */
public class SendMailStringBO extends BaseSendMailBO {

	/**
	 * 邮件内容（纯文本）
	 */
	private String emailContent;

	public String getEmailContent() {
		return emailContent;
	}

	public void setEmailContent(String emailContent) {
		this.emailContent = emailContent;
	}

	@Override
	public String toString() {
		return "SendMailStringBO{" +
				"emailTtile='" + getEmailTtile() + '\'' +
				", emailContent='" + emailContent + '\'' +
				'}';
	}
}
