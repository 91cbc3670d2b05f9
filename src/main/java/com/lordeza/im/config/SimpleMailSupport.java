/*
 * Builds the single Mailer bean from the SMTP host, port, user name and password held in the
 * injected SimpleMailConfig, so that mail-sending services can autowire one shared, ready mailer.
 */
package com.lordeza.im.config;

import org.simplejavamail.mailer.Mailer;
import org.simplejavamail.mailer.MailerBuilder;
import org.simplejavamail.mailer.config.TransportStrategy;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SimpleMailSupport {
	@Autowired
	private SimpleMailConfig simpleMailConfig;
	/**
	 * 配置邮件相关内容
	 */
	@Bean
	public Mailer inhouseMailer() {
	    // Each withTransportStrategy call sets the same builder setting, so the last one,
	    // SMTP_TLS, is the strategy the built mailer uses.
	    return MailerBuilder
	            .withTransportStrategy(TransportStrategy.SMTP)
	            .withTransportStrategy(TransportStrategy.SMTPS)
	            .withTransportStrategy(TransportStrategy.SMTP_TLS)
	            .withSMTPServer(
	            		simpleMailConfig.getSmtpHost(), 
	            		simpleMailConfig.getSmtpPort(), 
	            		simpleMailConfig.getUserName(), 
	            		simpleMailConfig.getPassword())
	            .buildMailer();
	}
}
