/*
 * Response model mapping app codes to lists of SdkAccountVo, keyed by plain strings rather than
 * the request's enum keys.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;
import java.util.Map;

@Data
public class IMQuerySdkAccountListRespVo {
    @ApiModelProperty(value = "map<appcode,SdkAccountVo>")
    private Map<String, List<SdkAccountVo>> sdkAccountMap;
}
