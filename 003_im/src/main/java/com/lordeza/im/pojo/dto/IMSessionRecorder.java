package com.lordeza.im.pojo.dto;

import lombok.Data;
import lombok.ToString;

@Data
@ToString
public class IMSessionRecorder {
    private String busiCode;

    private String treatmentId;

    private String doctor;

    private String patient;

    /**
     * Timestamps are boxed Long, so unset ones are null and unboxing throws.
     */
    private Long firstMsgTime;

    private Long lastMsgTime;

    private Long doctorToPatientLastMsgTime;

    private Long patientToDoctorLastMsgTime;

    private String imSessionRecorderCreateTime;

    private Long lastPushTime;

    /**
     * Intervals are primitive ints starting at 0, never null.
     */
    private int pushInterval = 0;

    private int toPatientPushInterval = 0;

    private int toDoctorPushInterval = 0;
}
