package com.lordeza.im.pojo.vo;

import com.alibaba.fastjson.annotation.JSONField;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * One MemberList entry of an IM cloud group: {"Member_Account": "..."}. Used for the members of a
 * group creation callback and for the members sent when creating a group.
 */
@Data
public class TencentMembersVO {
    /**
     * 群成员账号
     */
    @JSONField(name = "Member_Account", alternateNames = {"memberAccount"})
    @JsonProperty("Member_Account")
    @JsonAlias("memberAccount")
    private String memberAccount;
}
