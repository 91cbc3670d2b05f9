package com.lordeza.im.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * SMTP account and recipients of the admin notification mails, read from simplemail.* settings,
 * e.g. simplemail.smtp-host, simplemail.smtp-port, simplemail.user-name, simplemail.password,
 * simplemail.from-name, simplemail.from-address, simplemail.to-address.
 */
@Component
@ConfigurationProperties(
        prefix = "simplemail"
)
@Data
public class SimpleMailConfig {
    /** SMTP 服务器地址 */
    private String smtpHost;
    /** SMTP 端口 */
    private Integer smtpPort;
    /** SMTP 登录用户名 */
    private String userName;
    /** SMTP 登录密码 */
    private String password;
    /** 发件人名称 */
    private String fromName;
    /** 发件人地址 */
    private String fromAddress;
    /** 收件人，格式为 名称||地址，多个以;分隔 */
    private String toAddress;
}
