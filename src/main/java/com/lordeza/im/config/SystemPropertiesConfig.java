/*
 * Holds a socket system URL with plain accessors. Nothing binds it from configuration, so it stays
 * null until setSocketSysUrl is called.
 */
package com.lordeza.im.config;

import org.springframework.context.annotation.Configuration;

@Configuration
public class SystemPropertiesConfig {

    private String socketSysUrl;

    public String getSocketSysUrl() {
        return socketSysUrl;
    }

    public void setSocketSysUrl(String socketSysUrl) {
        this.socketSysUrl = socketSysUrl;
    }
}
