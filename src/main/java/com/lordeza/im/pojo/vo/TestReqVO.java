/*
 * Request value object with no fields; Lombok's @Data generates only equals, hashCode and toString
 * here.
 */
package com.lordeza.im.pojo.vo;

import lombok.Data;

@Data
public class TestReqVO {
}
