/*
 * Holds the attributes of a chat group as a mutable bean, with one plain getter and setter for
 * each of its nine fields. The Swagger annotations only describe the fields for API documentation:
 * nothing here validates, trims or defaults a value, so the 【必填】 (required) and 【选填】 (optional)
 * marks and the length limits in the descriptions are not enforced by this class. equals, hashCode
 * and toString all read the fields through the getters and use the same nine fields, so objects
 * that compare equal also hash alike.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel("群组属性")
public class ImGroupVO {
    @ApiModelProperty("【必填】appcode")
    private String appCode;
    @ApiModelProperty("【选填】//群主 ID，自动添加到群成员中。如果不填，群没有群主")
    private String ownerAccount;
    /**
     * Kept as a free string; the group forms listed in the description are not checked here, so
     * any text, or null, is stored as given.
     */
    @ApiModelProperty(value = "【必填】群组形态，包括 Public（公开群），Private（私密群），ChatRoom（聊天室），AVChatRoom（音视频聊天室），BChatRoom（在线成员广播大群）", example = "Public")
    private String groupType;
    @ApiModelProperty("【必填】群名称(不超过10汉字)")
    private String groupName;
    /**
     * The description names NeedPermission as the default, but this class applies no default, so
     * an unset value stays null.
     */
    @ApiModelProperty("【必填】申请加群处理方式。包含 FreeAccess（自由加入），NeedPermission（需要验证），DisableApply（禁止加群），不填默认为 NeedPermission（需要验证）")
    private String applyJoinOption;
    @ApiModelProperty("【选填】群介绍(不超过80汉字)")
    private String introduction;
    @ApiModelProperty("【选填】群公告(不超过100汉字)")
    private String notification;
    @ApiModelProperty("【选填】群头像 URL")
    private String faceUrl;
    /**
     * Boxed Integer so that "not given" (null) stays distinct from 0; no upper or lower bound is
     * checked.
     */
    @ApiModelProperty("【选填】最大群成员")
    private Integer maxMemberCount;

    public String getAppCode() {
        return appCode;
    }

    public String getOwnerAccount() {
        return ownerAccount;
    }

    public String getGroupType() {
        return groupType;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getApplyJoinOption() {
        return applyJoinOption;
    }

    public String getIntroduction() {
        return introduction;
    }

    public String getNotification() {
        return notification;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public Integer getMaxMemberCount() {
        return maxMemberCount;
    }

    /**
     * Setters accept any value, including null or strings longer than the documented limits, and
     * overwrite the field without side effects.
     */
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public void setOwnerAccount(String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setGroupType(String groupType) {
        this.groupType = groupType;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setApplyJoinOption(String applyJoinOption) {
        this.applyJoinOption = applyJoinOption;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public void setFaceUrl(String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public void setMaxMemberCount(Integer maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    /**
     * Two instances are equal only when all nine fields match pairwise, with null matching only
     * null.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof ImGroupVO)) return false;
        final ImGroupVO other = (ImGroupVO) o;
        // Asking the other object's canEqual keeps equality symmetric: if a subclass overrides
        // canEqual to accept only its own type, a plain ImGroupVO and that subclass compare
        // unequal in both directions.
        if (!other.canEqual(this)) return false;
        final Object this$appCode = this.getAppCode();
        final Object other$appCode = other.getAppCode();
        // Null-safe comparison: a null field on this side requires null on the other side;
        // otherwise String.equals decides.
        if (this$appCode == null ? other$appCode != null : !this$appCode.equals(other$appCode)) return false;
        final Object this$ownerAccount = this.getOwnerAccount();
        final Object other$ownerAccount = other.getOwnerAccount();
        if (this$ownerAccount == null ? other$ownerAccount != null : !this$ownerAccount.equals(other$ownerAccount))
            return false;
        final Object this$groupType = this.getGroupType();
        final Object other$groupType = other.getGroupType();
        if (this$groupType == null ? other$groupType != null : !this$groupType.equals(other$groupType)) return false;
        final Object this$groupName = this.getGroupName();
        final Object other$groupName = other.getGroupName();
        if (this$groupName == null ? other$groupName != null : !this$groupName.equals(other$groupName)) return false;
        final Object this$applyJoinOption = this.getApplyJoinOption();
        final Object other$applyJoinOption = other.getApplyJoinOption();
        if (this$applyJoinOption == null ? other$applyJoinOption != null : !this$applyJoinOption.equals(other$applyJoinOption))
            return false;
        final Object this$introduction = this.getIntroduction();
        final Object other$introduction = other.getIntroduction();
        if (this$introduction == null ? other$introduction != null : !this$introduction.equals(other$introduction))
            return false;
        final Object this$notification = this.getNotification();
        final Object other$notification = other.getNotification();
        if (this$notification == null ? other$notification != null : !this$notification.equals(other$notification))
            return false;
        final Object this$faceUrl = this.getFaceUrl();
        final Object other$faceUrl = other.getFaceUrl();
        if (this$faceUrl == null ? other$faceUrl != null : !this$faceUrl.equals(other$faceUrl)) return false;
        final Object this$maxMemberCount = this.getMaxMemberCount();
        final Object other$maxMemberCount = other.getMaxMemberCount();
        // Integer.equals compares values, so two separately boxed counts of 500 are equal even if
        // they are different objects.
        if (this$maxMemberCount == null ? other$maxMemberCount != null : !this$maxMemberCount.equals(other$maxMemberCount))
            return false;
        return true;
    }

    /**
     * Subclasses that add state can override this to reject plain ImGroupVO instances in equals.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImGroupVO;
    }

    @Override
    public int hashCode() {
        // Each field folds in as result * 59 plus its hash, or 43 when null; for example, with
        // appCode and ownerAccount null the first two steps give 1 * 59 + 43 = 102, then 102 * 59
        // + 43 = 6061.
        final int PRIME = 59;
        int result = 1;
        final Object $appCode = this.getAppCode();
        result = result * PRIME + ($appCode == null ? 43 : $appCode.hashCode());
        final Object $ownerAccount = this.getOwnerAccount();
        result = result * PRIME + ($ownerAccount == null ? 43 : $ownerAccount.hashCode());
        final Object $groupType = this.getGroupType();
        result = result * PRIME + ($groupType == null ? 43 : $groupType.hashCode());
        final Object $groupName = this.getGroupName();
        result = result * PRIME + ($groupName == null ? 43 : $groupName.hashCode());
        final Object $applyJoinOption = this.getApplyJoinOption();
        result = result * PRIME + ($applyJoinOption == null ? 43 : $applyJoinOption.hashCode());
        final Object $introduction = this.getIntroduction();
        result = result * PRIME + ($introduction == null ? 43 : $introduction.hashCode());
        final Object $notification = this.getNotification();
        result = result * PRIME + ($notification == null ? 43 : $notification.hashCode());
        final Object $faceUrl = this.getFaceUrl();
        result = result * PRIME + ($faceUrl == null ? 43 : $faceUrl.hashCode());
        final Object $maxMemberCount = this.getMaxMemberCount();
        // int overflow wraps silently during the multiplications; a bean with every field null
        // ends at 158117686.
        result = result * PRIME + ($maxMemberCount == null ? 43 : $maxMemberCount.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Null fields print as the text "null", and every field is included, so the output can be
        // long when introduction or notification hold long text.
        return "ImGroupVO(appCode=" + this.getAppCode() + ", ownerAccount=" + this.getOwnerAccount() + ", groupType=" + this.getGroupType() + ", groupName=" + this.getGroupName() + ", applyJoinOption=" + this.getApplyJoinOption() + ", introduction=" + this.getIntroduction() + ", notification=" + this.getNotification() + ", faceUrl=" + this.getFaceUrl() + ", maxMemberCount=" + this.getMaxMemberCount() + ")";
    }
}
