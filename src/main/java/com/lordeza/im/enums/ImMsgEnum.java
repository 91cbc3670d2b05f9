/*
 * Holds the message-type enum, which maps single chat to short code 0 and group chat to short code
 * 1.
 */
package com.lordeza.im.enums;

import java.util.Objects;

public class ImMsgEnum {
    /**
     * 消息类型
     */
    public enum TypeEnum {
        SINGLE((short) 0, "单聊消息"),
        GROUP((short) 1, "群组消息");

        private short value;
        private String describe;

        public short getValue() {
            return value;
        }
        public String getDescribe() { return describe; }

        TypeEnum(short value, String describe) {
            this.value = value;
            this.describe = describe;
        }

        /**
         * Both shorts are boxed for Objects.equals, which compares them by value. Any status other
         * than 0 or 1 throws a RuntimeException.
         */
        public static TypeEnum getValue(short status) {
            TypeEnum[] typeEnums = TypeEnum.values();
            for (TypeEnum typeEnum : typeEnums) {
                if (Objects.equals(typeEnum.getValue(), status)) {
                    return typeEnum;
                }
            }
            throw new RuntimeException("系统错误");
        }
    }
}
