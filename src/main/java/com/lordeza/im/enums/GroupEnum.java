/*
 * Maps short numeric codes for group type and join-application option to enum constants with text
 * labels. Each nested enum has a reverse lookup that scans its constants in declaration order and
 * throws on a code it does not know.
 */
package com.lordeza.im.enums;

import com.google.common.base.Objects;

public class GroupEnum {

    /**
     * Codes run 0 to 4 in declaration order, each paired with a fixed label string.
     */
    public enum GroupTypeEnum {
        PUBLIC((short) 0, "Public"),
        PRIVATE((short) 1, "Private"),
        CHATROOM((short) 2, "ChatRoom"),
        AVCHATROOM((short) 3, "AVChatRoom"),
        BCHATROOM((short) 4, "BChatRoom");

        private Short groupTypeValue;

        private String groupTypeDesc;

        GroupTypeEnum(Short groupTypeValue, String groupTypeDesc) {
            this.groupTypeValue = groupTypeValue;
            this.groupTypeDesc = groupTypeDesc;
        }

        public Short getGroupTypeValue() {
            return groupTypeValue;
        }

        public String getGroupTypeDesc() {
            return groupTypeDesc;
        }

        /**
         * Compares with Guava Objects.equal, which checks value equality and tolerates null. A
         * null argument therefore matches no constant and ends in the exception rather than a
         * NullPointerException. For example, (short) 3 returns AVCHATROOM and (short) 7 throws.
         */
        public static GroupTypeEnum getByTypeValue(Short typeValue) {
            GroupTypeEnum[] values = GroupTypeEnum.values();
            for (GroupTypeEnum groupTypeEnum : values) {
                if (Objects.equal(groupTypeEnum.groupTypeValue, typeValue)) {
                    return groupTypeEnum;
                }
            }
            // Unchecked, so callers need not declare it; any code outside 0 to 4 lands here.
            throw  new RuntimeException("系统错误");
        }
    }

    /**
     * Codes 0 to 2 are created with new Short, but the lookup compares by value, so separately
     * boxed Shorts still match.
     */
    public enum ApplyJoinOptionEnum {
        FREEACCESS(new Short("0"), "FreeAccess"),
        NEEDPERMISSION(new Short("1"), "NeedPermission"),
        DISABLEAPPLY(new Short("2"), "DisableApply");

        private Short applyJoinOptionValue;

        private String applyJoinOptionDesc;

        /**
         * A constant declared without arguments would get a null code and label, and
         * getByTypeValue could never return it.
         */
        ApplyJoinOptionEnum() {
        }

        ApplyJoinOptionEnum(Short applyJoinOptionValue, String applyJoinOptionDesc) {
            this.applyJoinOptionValue = applyJoinOptionValue;
            this.applyJoinOptionDesc = applyJoinOptionDesc;
        }

        /**
         * Same linear scan as the group-type lookup: (short) 1 returns NEEDPERMISSION, and an
         * unknown or null code throws.
         */
        public static ApplyJoinOptionEnum getByTypeValue(Short typeValue) {
            ApplyJoinOptionEnum[] values = ApplyJoinOptionEnum.values();
            for (ApplyJoinOptionEnum applyJoinOptionEnum : values) {
                if (Objects.equal(applyJoinOptionEnum.applyJoinOptionValue, typeValue)) {
                    return applyJoinOptionEnum;
                }
            }
            throw new RuntimeException("系统错误");
        }
    }
}
