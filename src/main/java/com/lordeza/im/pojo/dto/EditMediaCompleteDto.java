/*
 * Lombok data holder for a media-edit task's status, error code, message, input, output and
 * session details.
 */
package com.lordeza.im.pojo.dto;

import lombok.Data;
import lombok.ToString;

@ToString
@Data
public class EditMediaCompleteDto {
    private String TaskId;
    private String Status;
    private Integer ErrCode;
    private String Message;
    private EditMediaTaskInput Input;
    private EditMediaTaskOutput Output;
    private String ProcedureTaskId;
    private String SessionContext;
    private String SessionId;

}
