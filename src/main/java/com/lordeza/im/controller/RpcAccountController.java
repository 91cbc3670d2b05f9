/*
 * Serves the RpcAccountClient calls that look up recorded video info by viewId. The result of
 * SpecialInterfaceService is returned directly.
 */
package com.lordeza.im.controller;

import com.lordeza.im.RpcAccountClient;
import com.lordeza.im.pojo.ConsultationCallbackVideoInfo;
import com.lordeza.im.service.SpecialInterfaceService;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * 账户相关的api
 */
@RestController
public class RpcAccountController implements RpcAccountClient {

    @Autowired
    private SpecialInterfaceService specialInterfaceService;

    @ApiOperation("通过viewId查询视频信息")
    @Override
    public ConsultationCallbackVideoInfo getConsultationCallbackVideoInfoByViewId(@RequestParam(value = "viewId") String viewId) {
        // The viewId parameter is required. This variant returns a single
        // ConsultationCallbackVideoInfo, null included, exactly as the service yields it.
        return specialInterfaceService.getConsultationCallbackVideoInfoByViewId(viewId);
    }

    @ApiOperation("通过viewId查询视频信息")
    @Override
    public List<ConsultationCallbackVideoInfo> getConsultationCallbackVideoInfoByViewIdNew(@RequestParam(value = "viewId") String viewId) {
        // Takes the same viewId as the method above but returns the service's list.
        return specialInterfaceService.getConsultationCallbackVideoInfoByViewIdNew(viewId);
    }
}
