/*
 * Sends a plain-text mail whose subject and body come from the given SendMailStringBO. It goes
 * from the configured sender to recipients parsed from configuration, through the shared Mailer
 * bean. Failures while building or sending are logged, not thrown.
 */
package com.lordeza.im.mail.service.impl;

import com.lordeza.im.config.SimpleMailConfig;
import com.lordeza.im.mail.bo.SendMailStringBO;
import com.lordeza.im.mail.service.SimpleMailService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.Message;

import org.simplejavamail.email.Email;
import org.simplejavamail.email.EmailBuilder;
import org.simplejavamail.email.Recipient;
import org.simplejavamail.mailer.Mailer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SimpleMailServiceImpl implements SimpleMailService {
	@Autowired
	private Mailer mailer;
	@Autowired
	private SimpleMailConfig simpleMailConfig;
	
	private static final Logger log = LoggerFactory.getLogger(SimpleMailServiceImpl.class);
	@Override
	public void sendMail(SendMailStringBO bo) {
		//构建邮件收件人信息，格式为 名称||地址，多个以;分隔
		List<Recipient> toRecipient = new ArrayList<>();
    	    // Each ;-separated entry is split on the literal ||, with the name first and the
    	    // address second. An entry without || throws ArrayIndexOutOfBoundsException here,
    	    // outside the try block, so that error reaches the caller.
    	    Arrays.asList(simpleMailConfig.getToAddress().split(";")).stream().forEach(each->{
    	    	String[] addrs = each.split("\\|\\|");
    	    	toRecipient.add(new Recipient(addrs[0], addrs[1], Message.RecipientType.TO));
    	    });

		try {
			Email email = EmailBuilder.startingBlank()
				    .from(simpleMailConfig.getFromName(), simpleMailConfig.getFromAddress())
				    .to(toRecipient)
				    .withSubject(bo.getEmailTtile())
				    .withPlainText(bo.getEmailContent())
				    .buildEmail();
			// Any exception from building or sending is caught just below, so the caller cannot
			// tell whether the mail went out.
			mailer.sendMail(email);
		}catch(Exception e) {
			log.error("发送邮件异常:{}", e);
		}
	}

}
