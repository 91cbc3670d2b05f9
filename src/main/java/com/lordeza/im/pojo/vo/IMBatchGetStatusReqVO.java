/*
 * Request wrapper for a batch status query that holds only a list of IMBatchGetStatusDataVO
 * entries.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotNull;

@ApiModel
public class IMBatchGetStatusReqVO {

    /**------------请求数据，集合-------------------------*/
    @ApiModelProperty("【必填】请求数据，集合")
    @NotNull(message = "数据不能为空")
    private List<IMBatchGetStatusDataVO> data;

    public List<IMBatchGetStatusDataVO> getData() {
        return data;
    }

    public void setData(List<IMBatchGetStatusDataVO> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "IMBatchGetStatusReqVO{" +
                "data=" + data +
                '}';
    }
}
