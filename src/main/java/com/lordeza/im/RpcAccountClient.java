/*
 * Declares two GET routes under /rpc/account that look up consultation callback video info by a
 * viewId query parameter. The first returns one record and the second returns a list.
 */
package com.lordeza.im;

import com.lordeza.im.pojo.ConsultationCallbackVideoInfo;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Api(tags = "账户相关的接口")
@RequestMapping("/rpc/account")
public interface RpcAccountClient {

    /**
     * viewId is required, so a request that omits it fails before reaching the handler.
     */
    @ApiOperation("通过viewId查询视频信息")
    @GetMapping("/getConsultationCallbackVideoInfoByViewId")
    ConsultationCallbackVideoInfo getConsultationCallbackVideoInfoByViewId(@RequestParam(value = "viewId") String viewId);

    /**
     * Does the same lookup at a separate path but returns a List instead of a single object.
     */
    @ApiOperation("通过viewId查询视频信息")
    @GetMapping("/getConsultationCallbackVideoInfoByViewIdNew")
    List<ConsultationCallbackVideoInfo> getConsultationCallbackVideoInfoByViewIdNew(@RequestParam(value = "viewId") String viewId);


}
