/*
 * Exposes two GET endpoints at the root path that run maintenance jobs. One delegates to the sig
 * service's update job and the other clears all temporary IM account information; each returns the
 * service's string result unchanged.
 */
package com.lordeza.im.controller;

import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMSigService;

import io.swagger.annotations.ApiOperation;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class UpdateSigController {
    @Autowired
    private IMSigService sigService;

    @Autowired
    private IMAccountService accountService;

    @ApiOperation("临时处理sig过期接口")
    @GetMapping(value = "/updateSigJob")
    public String updateSigJob(){
        return sigService.updateSigJob();
    }

    @ApiOperation("清理所有临时IM账号信息")
    @GetMapping(value = "/clearAllTempAccountInfo")
    public String clearAllTempAccountInfo(){
        return accountService.clearAllTempAccountInfo();
    }
}
