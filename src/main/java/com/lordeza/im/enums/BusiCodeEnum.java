/*
 * Lists the business types, each pairing a lowercase code value with a Chinese description, and
 * finds a constant from its code value.
 */
package com.lordeza.im.enums;

import java.util.Objects;

/**
 * 业务类型 可选枚举
 */
public enum  BusiCodeEnum {
    YCJX("ycjx","远程教学"),
    YCHY("ychy","远程会议"),
    YCHZ("ychz","远程会诊"),
    ZXZX("zxzx","在线咨询"),
    JTYS("jtys","聚通医生");

    private String busiCodeEnumValue;
    private String busiCodeEnumDesc;

    public String getBusiCodeEnumValue() {
        return busiCodeEnumValue;
    }

    public String getBusiCodeEnumDesc() {
        return busiCodeEnumDesc;
    }

    BusiCodeEnum(String busiCodeEnumValue, String busiCodeEnumDesc) {
        this.busiCodeEnumValue = busiCodeEnumValue;
        this.busiCodeEnumDesc = busiCodeEnumDesc;
    }

    /**
     * Scans values() in declaration order and compares with Objects.equals, so a null argument
     * matches nothing. Any unmatched code, such as "YCJX" in upper case, throws a RuntimeException
     * instead of returning null.
     */
    public static BusiCodeEnum getBusiCodeEnumByValue(String busiCodeValue) {
        BusiCodeEnum[] busiCodeEnums = BusiCodeEnum.values();
        for (BusiCodeEnum busiCodeEnum : busiCodeEnums) {
            if (Objects.equals(busiCodeEnum.getBusiCodeEnumValue(), busiCodeValue)) {
                return busiCodeEnum;
            }
        }
        throw new RuntimeException("系统错误");
    }
}
