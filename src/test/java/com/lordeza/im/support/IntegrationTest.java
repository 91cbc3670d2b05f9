package com.lordeza.im.support;

import com.alibaba.fastjson.JSON;
import com.lordeza.im.App;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base of the tests that run through the real context: MariaDB, Redis and RabbitMQ on this
 * machine (database im_test), the loopback stand-in for the outside servers, the deployment rows
 * of src/main/resources/deploy-data.sql and the test rows of src/test/resources/seed.sql. All tests
 * share one context.
 */
@SpringBootTest(classes = App.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.sql.init.data-locations=classpath:deploy-data.sql,classpath:seed.sql",
        "spring.datasource.url=jdbc:mariadb://127.0.0.1:3306/im_test?useUnicode=true&characterEncoding=utf8&createDatabaseIfNotExist=true",
        "tencent.imUrl=http://127.0.0.1:${standin.port:18080}",
        "tencent.videoUrl=http://127.0.0.1:${standin.port:18080}",
        "byh.domain=http://127.0.0.1:${standin.port:18080}/byh",
        "projprops.byhDomain=http://127.0.0.1:${standin.port:18080}/byh",
        "projprops.tencentImUrl=http://127.0.0.1:${standin.port:18080}",
        "oss.endpoint=http://127.0.0.1:${standin.port:18080}/oss"})
public abstract class IntegrationTest {
    static {
        StandIn.ensureStarted();
    }

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected JdbcTemplate jdbc;

    /** A group (busiCode ptlt) of a doctor d<t> and a patient p<t>, made through the group API; answers its GroupId. */
    protected String group(String t) {
        return JSON.parseObject(rest.postForObject("/imgroup/creatGroup", JSON.parseObject(("{\"busiCode\":\"ptlt\",\"treatmentId\":\"%s\","
                + "\"members\":[{\"userId\":\"d%s\",\"appCode\":\"EHOS_DOCTOR\",\"permission\":\"1\"},"
                + "{\"userId\":\"p%s\",\"appCode\":\"EHOS_PATIENT\",\"permission\":\"1\"}]}").formatted(t, t, t)), String.class))
                .getJSONObject("data").getString("groupId");
    }

    /** A fresh id, so each test works on rows of its own. */
    protected static String uniq(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 10);
    }

    /** Runs task(0) .. task(n - 1) on n threads released together; answers their results in that order. */
    protected static <T> List<T> parallel(int n, IntFunction<T> task) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(n);
        CountDownLatch start = new CountDownLatch(1);
        try {
            List<Future<T>> futures = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int index = i;
                futures.add(pool.submit(() -> {
                    start.await();
                    return task.apply(index);
                }));
            }
            start.countDown();
            List<T> results = new ArrayList<>();
            for (Future<T> future : futures) {
                results.add(future.get(60, TimeUnit.SECONDS));
            }
            return results;
        } finally {
            pool.shutdownNow();
        }
    }
}
