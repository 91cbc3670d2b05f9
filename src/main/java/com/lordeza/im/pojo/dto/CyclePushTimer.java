/*
 * Lombok-generated data holder pairing a timer name with lists of effective and expired sessions.
 */
package com.lordeza.im.pojo.dto;

import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class CyclePushTimer {
    private String timerName;
    private List<String> effectiveSession;


    private List<String> expiredSession;

}
