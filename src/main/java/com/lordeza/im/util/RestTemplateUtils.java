package com.lordeza.im.util;

import com.alibaba.fastjson.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * HTTP calls to Tencent and the business services. Both methods return the response body text,
 * or null when the call fails (the failure is logged, nothing is thrown).
 */
public class RestTemplateUtils {

    private static final Logger log = LoggerFactory.getLogger(RestTemplateUtils.class);

    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 30000;

    private static final RestTemplate REST_TEMPLATE = createRestTemplate();

    private RestTemplateUtils() {
    }

    private static RestTemplate createRestTemplate() {
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(CONNECT_TIMEOUT_MS);
        factory.setReadTimeout(READ_TIMEOUT_MS);
        RestTemplate restTemplate = new RestTemplate(factory);
        // bodies are read and written as UTF-8 text (the default String converter reads ISO-8859-1)
        for (int i = 0; i < restTemplate.getMessageConverters().size(); i++) {
            HttpMessageConverter<?> converter = restTemplate.getMessageConverters().get(i);
            if (converter instanceof StringHttpMessageConverter) {
                restTemplate.getMessageConverters().set(i, new StringHttpMessageConverter(StandardCharsets.UTF_8));
            }
        }
        return restTemplate;
    }

    /**
     * POST the JSON object as the request body with the given content type.
     */
    public static String post(String url, JSONObject body, MediaType mediaType) {
        try {
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(mediaType);
            HttpEntity<String> entity = new HttpEntity<>(body == null ? null : body.toJSONString(), headers);
            return REST_TEMPLATE.postForObject(url, entity, String.class);
        } catch (Exception e) {
            log.error("POST请求异常,url={},异常:{}", url, e.getMessage(), e);
        }
        return null;
    }

    /**
     * GET with the JSON object's entries as query parameters.
     */
    public static String get(String url, JSONObject params) {
        try {
            UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(url);
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (entry.getValue() != null) {
                        builder.queryParam(entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            }
            URI uri = builder.encode(StandardCharsets.UTF_8).build().toUri();
            return REST_TEMPLATE.getForObject(uri, String.class);
        } catch (Exception e) {
            log.error("GET请求异常,url={},异常:{}", url, e.getMessage(), e);
        }
        return null;
    }
}
