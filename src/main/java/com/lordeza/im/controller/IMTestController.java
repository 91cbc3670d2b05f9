/*
 * Connectivity check: logs the optional str parameter and returns it unchanged, so a null reply
 * means the parameter was absent from the request.
 */
package com.lordeza.im.controller;

import com.lordeza.im.TestApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * IM服务连通测试api：原样返回入参
 */
@RestController
public class IMTestController implements TestApi {

    private static final Logger log = LoggerFactory.getLogger(IMTestController.class);

    @Override
    public String imTest(@RequestParam(value = "str", required = false) String str) {
        log.info("imTest 入参:{}", str);
        return str;
    }
}
