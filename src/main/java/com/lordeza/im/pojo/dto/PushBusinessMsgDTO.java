/*
 * Pairs a business code with a treatment id; Lombok generates the accessors.
 */
package com.lordeza.im.pojo.dto;

import lombok.Data;

@Data
public class PushBusinessMsgDTO {
    String businessCode;
    String treatmentId;
}
