/*
 * Binds configuration properties under the projprops prefix to these fields, with relaxed names
 * such as projprops.byh-domain, and Lombok generates the accessors.
 */
package com.lordeza.im.config;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties(
        prefix = "projprops"
)
@Data
public class ProjProperties {
    private String byhDomain;
    private String tencentVideoUrl;
    private String tencentImUrl;
    private String txSdkHttpProfile;

    private String testParam;
    private Boolean testEnabled;

}
