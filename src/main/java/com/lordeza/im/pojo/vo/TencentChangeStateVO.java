package com.lordeza.im.pojo.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * Info object of the IM cloud state-change callback (State.StateChange):
 * {"Action": "Login", "To_Account": "...", "Reason": "Register"}.
 */
@Data
public class TencentChangeStateVO {
    /**
     * 状态变更动作：Login / Logout / Disconnect
     */
    @JSONField(name = "Action")
    @JsonProperty("Action")
    private String action;

    /**
     * 状态变更的用户账号
     */
    @JSONField(name = "To_Account", alternateNames = {"toAccount"})
    @JsonProperty("To_Account")
    @JsonAlias("toAccount")
    private String toAccount;

    /**
     * 状态变更的原因
     */
    @JSONField(name = "Reason")
    @JsonProperty("Reason")
    private String reason;
}
