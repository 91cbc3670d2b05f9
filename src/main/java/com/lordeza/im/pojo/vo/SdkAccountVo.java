/*
 * Lombok @Data generates accessors, equals, hashCode and toString for the three fields; the
 * explicit constructor sets all three at once, alongside the generated no-args one.
 */
package com.lordeza.im.pojo.vo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class SdkAccountVo {
    private  String userId;
    private  String sdkAccount;
    private  String sig;

    public SdkAccountVo(String userId, String sdkAccount, String sig) {
        this.userId = userId;
        this.sdkAccount = sdkAccount;
        this.sig = sig;
    }

}
