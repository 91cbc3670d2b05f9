package com.lordeza.im.pojo.dto;

import lombok.Data;
import lombok.ToString;

/**
 * Output of a finished VOD edit task (EditMediaComplete.Output). Like EditMediaCompleteDto the
 * fields keep the capitalised callback keys; Lombok still generates getFileId() and the like.
 */
@ToString
@Data
public class EditMediaTaskOutput {
    private String FileType;
    private String FileId;
    private String FileUrl;
}
