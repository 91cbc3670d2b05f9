/*
 * Contract for sending one mail described by a SendMailStringBO.
 */
package com.lordeza.im.mail.service;

import com.lordeza.im.mail.bo.SendMailStringBO;

public interface SimpleMailService {
	/**
	 * 发送邮件
	 * @param bo
	 */
    void sendMail(SendMailStringBO bo);
}
