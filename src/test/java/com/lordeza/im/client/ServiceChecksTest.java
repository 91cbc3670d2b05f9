/*
 * Checks three service endpoints in one test: the health check answers OK, the MQ test endpoint
 * publishes a message that the application's own listener logs, and the echo endpoint returns its
 * str parameter. Console output is captured so the message can be followed through its log lines.
 */
package com.lordeza.im.client;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

/** Job 11: the health check, the broker round trip and the echo endpoint. */
@ExtendWith(OutputCaptureExtension.class)
class ServiceChecksTest extends IntegrationTest {

    @Test
    void healthCheckMqRoundTripAndEchoAnswer(CapturedOutput output) throws InterruptedException {
        JSONObject health = JSON.parseObject(rest.getForObject("/imapi/check_health", String.class));
        assertThat(health.getString("code")).isEqualTo("0");
        assertThat(health.getString("data")).isEqualTo("OK");

        JSONObject sent = JSON.parseObject(rest.getForObject("/imapi/testmqsend", String.class));
        assertThat(sent.getString("code")).isEqualTo("0");
        // Keeps only "testmqsend <number>" from the send log; (?s) lets .* span lines, so the
        // whole capture is replaced by that group.
        String data = output.getOut().replaceAll("(?s).*测试mq发送完成:(testmqsend \\d+).*", "$1");
        assertThat(data).startsWith("testmqsend ");
        // the program's own listener (queue ehos-im, keys im.msg.#) takes it and acks it as an unknown key
        for (int i = 0; i < 100 && !output.getOut().contains("无法识别的routeKey = im.msg.test"); i++) {
            Thread.sleep(100);
        }
        // The received data must equal the sent data, which ties these log lines to this send
        // rather than another.
        assertThat(output.getOut()).contains("这是data数据:" + data + " --- 这是routeKey---im.msg.test",
                "无法识别的routeKey = im.msg.test");

        assertThat(rest.postForObject("/imTest?str={s}", null, String.class, "hello 你好")).isEqualTo("hello 你好");
        // Without str the reply has no body, so postForObject returns null.
        assertThat(rest.postForObject("/imTest", null, String.class)).isNull();
    }
}
