/*
 * Request model grouping user IDs by app code; bean validation rejects it only when the map is
 * null, so an empty map or empty lists still pass.
 */
package com.lordeza.im.pojo.vo;

import com.lordeza.im.enums.AppCodeEnum;

import io.swagger.annotations.ApiModelProperty;

import lombok.Data;

import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;

@Data
public class IMQuerySdkAccountListReqVo{

    @ApiModelProperty(value = "appcode分组下的用户userId集合",example = "map<appcode,List<userid>>")
    @NotNull(message = "用户ID必填")
    private Map<AppCodeEnum, List<String>> userIds;
}
