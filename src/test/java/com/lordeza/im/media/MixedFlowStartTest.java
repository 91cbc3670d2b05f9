/*
 * Starts a stream mix for a session through either endpoint and checks the mix task that
 * StandIn.state() records for the live service and the im_mixted_flow row kept for it. Stream ids
 * are MD5 digests of the room number, the member's sdk account and _main. The master's digest
 * names both the output stream and the task key, and the row waits with no file id for a recording
 * callback. A blank productCode is refused without writing a row, and an unknown session is
 * refused.
 */
package com.lordeza.im.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.StandIn;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.util.DigestUtils;

/** Jobs 22 and 11: POST /common/txmixedflow and POST /muc/multiChannelMixed start a mix at the live service. */
class MixedFlowStartTest extends MediaTestSupport {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes.
     */
    private static String md5(String s) {
        return DigestUtils.md5DigestAsHex(s.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject start(String path, String busiCode, String treatmentId, String productCode) {
        JSONObject req = new JSONObject();
        req.put("busiCode", busiCode);
        req.put("treatmentId", treatmentId);
        req.put("productCode", productCode);
        return JSON.parseObject(rest.postForObject(path, req, String.class));
    }

    /**
     * A product whose code equals its id, so the test can pass the id as productCode.
     */
    private String product() {
        String productId = uniq("pt");
        jdbc.update("INSERT INTO im_product_type (id, product_code, enable_type) VALUES (?, ?, 'mq')", productId, productId);
        return productId;
    }

    @Test
    void txMixedFlowMixesTheTwoStreamsOfTheSessionAndKeepsTheMix() {
        String treatmentId = uniq("t");
        long room = ThreadLocalRandom.current().nextLong(1_000_000, 9_000_000);
        String sessionId = session("ychz", treatmentId, room, "node1");
        String productId = product();

        JSONObject reply = start("/common/txmixedflow", "ychz", treatmentId, productId);

        assertThat(reply.getString("code")).isEqualTo("0");
        // For room 1234567 and account x*EHOS_DOCTOR, the master stream is
        // md5("1234567_x*EHOS_DOCTOR_main").
        String master = md5(room + "_" + sdkAccount(sessionId, "master") + "_main");
        String slave = md5(room + "_" + sdkAccount(sessionId, "slave") + "_main");
        // Mix tasks are keyed by common_access plus the master stream id, the same value stored as
        // mix_stream_session_id.
        JSONObject task = StandIn.state().getJSONObject("mix_tasks").getJSONObject("common_access" + master);
        // The master input comes first and the slave second; the output reuses the master's stream
        // id.
        assertThat(task.getJSONArray("input_stream_ids")).containsExactly(master, slave);
        assertThat(task.getString("output_stream_id")).isEqualTo(master);
        assertThat(task.getString("app_id")).isEqualTo("1250000001");
        // data comes back as a JSON string, so it is parsed a second time.
        assertThat(JSON.parseObject((String) reply.get("data")).getString("event_id")).isEqualTo(task.getString("event_id"));
        Map<String, Object> mix = row("SELECT * FROM im_mixted_flow WHERE session_id = ?", sessionId);
        // The row holds the prefixed stream id and the event id the live service gave; file_id
        // stays null until a recording arrives.
        assertThat(mix).containsEntry("stream_id", "YOUR_SDK_APP_ID_" + master)
                .containsEntry("mix_stream_session_id", "common_access" + master)
                .containsEntry("event_id", task.getString("event_id"))
                .containsEntry("product_id", productId)
                .containsEntry("file_id", null);
        // the sign the live service checked: md5(apiKey + t), t = the request time + 60 s
        assertThat(mix.get("sign")).isEqualTo(md5("livekey" + ((Long) mix.get("timestamp") + 60)));
    }

    @Test
    void multiChannelMixedChecksItsFieldsThenStartsTheSameMix() {
        String treatmentId = uniq("t");
        String sessionId = session("ychy", treatmentId, ThreadLocalRandom.current().nextLong(1_000_000, 9_000_000), "n");
        String productId = product();

        // A productCode of one space counts as blank and fails validation, and the row check that
        // follows shows that no mix row was written.
        JSONObject missing = start("/muc/multiChannelMixed", "ychy", treatmentId, " ");
        assertThat(missing.getString("code")).isEqualTo("-1");
        assertThat(missing.getString("msg")).contains("productCode").contains("产品(客户端)名称 不能为空");
        assertThat(row("SELECT id FROM im_mixted_flow WHERE session_id = ?", sessionId)).isNull();

        // The same session then starts with a real product.
        JSONObject reply = start("/muc/multiChannelMixed", "ychy", treatmentId, productId);
        assertThat(reply.getString("code")).isEqualTo("0");
        assertThat(row("SELECT product_id FROM im_mixted_flow WHERE session_id = ?", sessionId))
                .containsEntry("product_id", productId);
    }

    @Test
    void aMixOfAnUnknownSessionIsRefused() {
        JSONObject reply = start("/common/txmixedflow", "ychz", uniq("t"), "any");
        assertThat(reply.getString("code")).isEqualTo("-1");
        assertThat(reply.getString("msg")).isEqualTo("会话不存在");
    }
}
