/*
 * Describes an IM group's attributes: application code, group type, owner account, name, join
 * policy, introduction, notice, avatar URL, member cap and a custom group ID. Besides the
 * accessors, it defines value equality over all ten fields. equals compares them null-safely in
 * declaration order, canEqual lets a subclass decline equality with a plain ImGroup, and hashCode
 * folds the same fields so equal objects hash alike.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "群组属性")
public class ImGroup {
    @ApiModelProperty(value = "【必填】appcode, EHOS_DOCTOR,EHOS_PATIENT")
    private String appCode;
    /**
     * Kept as a raw string; nothing here restricts it to the listed forms or checks its case.
     */
    @ApiModelProperty(value = "【必填】群组形态，包括 Public（公开群），Private（私密群），ChatRoom（聊天室），AVChatRoom（音视频聊天室），BChatRoom（在线成员广播大群）", example = "Public")
    private String groupType;

    @ApiModelProperty(value = "【选填】//群主 ID，群主会自动添加到群成员中。如果不填，群没有群主")
    private String ownerAccount;
    /**
     * The byte limit in the description is not checked here, so a name of any length is stored.
     */
    @ApiModelProperty(value = "【选填】群名称(30字节，不超过10汉字)")
    private String groupName;
    @ApiModelProperty(value = "【选填】申请加群处理方式。包含 FreeAccess（自由加入），NeedPermission（需要验证），DisableApply（禁止加群），不填默认为 NeedPermission（需要验证）")
    private String applyJoinOption;
    @ApiModelProperty(value = "【选填】群介绍(不超过80汉字)")
    private String introduction;
    @ApiModelProperty(value = "【选填】群公告(不超过100汉字)")
    private String notification;
    @ApiModelProperty(value = "【选填】群头像 URL")
    private String faceUrl;
    /**
     * Boxed Integer, so an unset cap stays null and is told apart from 0 in equals and hashCode.
     */
    @ApiModelProperty(value = "【选填】最大群成员")
    private Integer maxMemberCount;
    @ApiModelProperty(value = "【选填】支持自定义群组 ID")
    private String groupId;

    public String getAppCode() {
        return this.appCode;
    }

    public String getGroupType() {
        return this.groupType;
    }

    public String getOwnerAccount() {
        return this.ownerAccount;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public String getApplyJoinOption() {
        return this.applyJoinOption;
    }

    public String getIntroduction() {
        return this.introduction;
    }

    public String getNotification() {
        return this.notification;
    }

    public String getFaceUrl() {
        return this.faceUrl;
    }

    public Integer getMaxMemberCount() {
        return this.maxMemberCount;
    }

    public String getGroupId() {
        return this.groupId;
    }

    public void setAppCode(final String appCode) {
        this.appCode = appCode;
    }

    public void setGroupType(final String groupType) {
        this.groupType = groupType;
    }

    public void setOwnerAccount(final String ownerAccount) {
        this.ownerAccount = ownerAccount;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    public void setApplyJoinOption(final String applyJoinOption) {
        this.applyJoinOption = applyJoinOption;
    }

    public void setIntroduction(final String introduction) {
        this.introduction = introduction;
    }

    public void setNotification(final String notification) {
        this.notification = notification;
    }

    public void setFaceUrl(final String faceUrl) {
        this.faceUrl = faceUrl;
    }

    public void setMaxMemberCount(final Integer maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    @Override
    public boolean equals(final Object o) {
        // The same reference is equal at once, without reading any field.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false; a subclass instance passes
        // this check.
        if (!(o instanceof ImGroup)) return false;
        final ImGroup other = (ImGroup) o;
        // Asks the other object rather than this one. A subclass that overrides canEqual to accept
        // only its own type then makes both a.equals(b) and b.equals(a) false, which keeps
        // equality symmetric.
        if (!other.canEqual(this)) return false;
        final Object this$appCode = this.getAppCode();
        final Object other$appCode = other.getAppCode();
        // The same null-safe pattern is used for every field: two nulls match, null against a
        // value fails, and otherwise the field's own equals decides. The first mismatch returns
        // false without checking the remaining fields.
        if (this$appCode == null ? other$appCode != null : !this$appCode.equals(other$appCode)) return false;
        final Object this$groupType = this.getGroupType();
        final Object other$groupType = other.getGroupType();
        if (this$groupType == null ? other$groupType != null : !this$groupType.equals(other$groupType)) return false;
        final Object this$ownerAccount = this.getOwnerAccount();
        final Object other$ownerAccount = other.getOwnerAccount();
        if (this$ownerAccount == null ? other$ownerAccount != null : !this$ownerAccount.equals(other$ownerAccount))
            return false;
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
        // Integer.equals compares values, so two distinct Integer objects that both hold 500 count
        // as equal.
        if (this$maxMemberCount == null ? other$maxMemberCount != null : !this$maxMemberCount.equals(other$maxMemberCount))
            return false;
        final Object this$groupId = this.getGroupId();
        final Object other$groupId = other.getGroupId();
        if (this$groupId == null ? other$groupId != null : !this$groupId.equals(other$groupId)) return false;
        // Reached only when all ten fields matched.
        return true;
    }

    /**
     * Protected hook for subclasses; here it accepts any ImGroup, subclass instances included.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof ImGroup;
    }

    @Override
    public int hashCode() {
        // Each field is folded in as result = result * 59 + fieldHash, where a null field adds 43.
        // With every field null the steps run 1*59+43=102, then 102*59+43=6061, and so on over ten
        // steps; int overflow wraps around silently.
        final int PRIME = 59;
        int result = 1;
        final Object $appCode = this.getAppCode();
        // Order matters: each earlier term is multiplied by 59 once more for every later field, so
        // swapping two field values usually changes the hash.
        result = result * PRIME + ($appCode == null ? 43 : $appCode.hashCode());
        final Object $groupType = this.getGroupType();
        result = result * PRIME + ($groupType == null ? 43 : $groupType.hashCode());
        final Object $ownerAccount = this.getOwnerAccount();
        result = result * PRIME + ($ownerAccount == null ? 43 : $ownerAccount.hashCode());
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
        result = result * PRIME + ($maxMemberCount == null ? 43 : $maxMemberCount.hashCode());
        final Object $groupId = this.getGroupId();
        result = result * PRIME + ($groupId == null ? 43 : $groupId.hashCode());
        // Covers the same ten fields as equals, so equal objects always get equal hashes. Adding a
        // field to only one of the two methods would break that contract for hash-based
        // collections.
        return result;
    }

    @Override
    public String toString() {
        // Like equals and hashCode, it reads through the getters, so a subclass that overrides a
        // getter changes all three results. Values are unquoted, so a null prints as groupId=null.
        return "ImGroup(appCode=" + this.getAppCode() + ", groupType=" + this.getGroupType() + ", ownerAccount=" + this.getOwnerAccount() + ", groupName=" + this.getGroupName() + ", applyJoinOption=" + this.getApplyJoinOption() + ", introduction=" + this.getIntroduction() + ", notification=" + this.getNotification() + ", faceUrl=" + this.getFaceUrl() + ", maxMemberCount=" + this.getMaxMemberCount() + ", groupId=" + this.getGroupId() + ")";
    }
}
