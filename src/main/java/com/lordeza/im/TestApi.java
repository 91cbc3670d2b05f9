/*
 * Declares a Spring web contract routing POST requests on /imTest to one handler.
 */
package com.lordeza.im;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@RequestMapping("/imTest")
public interface TestApi {
    @PostMapping
    String imTest(@RequestParam(value = "str", required = false) String str) ;
}
