package com.lordeza.im.pojo.bo;

import java.util.Map;

import lombok.Data;

/**
 * Result of ParamsValidationUtils.validateEntity: hasErrors, and for each failed property its
 * message (property path -> message).
 */
@Data
public class ValidationResultBO {

    /** 是否有校验错误 */
    private boolean hasErrors;

    /** 校验错误信息：属性 -> 错误提示 */
    private Map<String, String> errorMsg;
}
