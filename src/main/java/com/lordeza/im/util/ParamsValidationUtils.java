/*
 * Runs bean validation on an object and gathers the failures into a ValidationResultBO, keyed by
 * property path. One validator, built once from the default factory, serves all calls. When
 * nothing fails, the result is returned without hasErrors or errorMsg being set.
 */
package com.lordeza.im.util;

import com.lordeza.im.pojo.bo.ValidationResultBO;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.groups.Default;

/**
 * Checks an object against its javax.validation annotations (@NotBlank, @NotNull, ...).
 */
public class ParamsValidationUtils {

    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    private ParamsValidationUtils() {
    }

    /**
     * 校验对象，返回是否有错误及每个属性的错误提示
     */
    public static <T> ValidationResultBO validateEntity(T obj) {
        ValidationResultBO result = new ValidationResultBO();
        // Only Default-group constraints are checked, so constraints assigned only to other groups
        // are ignored.
        Set<ConstraintViolation<T>> violations = VALIDATOR.validate(obj, Default.class);
        if (violations != null && !violations.isEmpty()) {
            Map<String, String> errorMsg = new LinkedHashMap<>();
            for (ConstraintViolation<T> violation : violations) {
                // If one property has two violations, only the last one put survives, and Set
                // iteration order decides which one that is.
                errorMsg.put(violation.getPropertyPath().toString(), violation.getMessage());
            }
            result.setHasErrors(true);
            result.setErrorMsg(errorMsg);
        }
        return result;
    }
}
