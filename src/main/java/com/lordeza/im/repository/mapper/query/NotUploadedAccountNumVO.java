/*
 * Carries a list of SDK account strings; Lombok generates accessors, equality and toString from
 * it.
 */
package com.lordeza.im.repository.mapper.query;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * @Description: 未上传账号VO
 */
@Data
@EqualsAndHashCode
@ToString
public class NotUploadedAccountNumVO {
    private List<String> sdkAccountList;
}
