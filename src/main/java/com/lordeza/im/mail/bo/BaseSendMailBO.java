/*
 * Plain bean that carries an email title, with a getter, a setter and a toString for logging.
 */
package com.lordeza.im.mail.bo;

public class BaseSendMailBO {

	/**
	 * 邮件标题
	 */
	private String emailTtile;



	public String getEmailTtile() {
		return emailTtile;
	}

	public void setEmailTtile(String emailTtile) {
		this.emailTtile = emailTtile;
	}

	@Override
	public String toString() {
		return "BaseSendMailBO{" +
				"emailTtile='" + emailTtile + '\'' +
				'}';
	}
}
