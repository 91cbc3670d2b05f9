package com.lordeza.im.media;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/** Small fixtures shared by the media tests: sessions, recording callbacks, polling. */
abstract class MediaTestSupport extends IntegrationTest {

    @Autowired
    protected RabbitTemplate rabbitTemplate;

    /** A session of busiCode with a master and a slave member (doctor and patient accounts); returns its id. */
    protected String session(String busiCode, String treatmentId, long roomNum, String nodeCode) {
        String sessionId = uniq("s");
        jdbc.update("INSERT INTO im_session (id, treatment_id, business_code, business_node_code, room_num, type,"
                + " create_date_time) VALUES (?, ?, ?, ?, ?, '1', '2026-01-01 00:00:00')",
                sessionId, treatmentId, busiCode, nodeCode, roomNum);
        member(sessionId, "master", uniq("d") + "*EHOS_DOCTOR", "app-doctor");
        member(sessionId, "slave", uniq("p") + "*EHOS_PATIENT", "app-patient");
        return sessionId;
    }

    private void member(String sessionId, String mixFlowType, String sdkAccount, String appId) {
        String accountId = uniq("a");
        jdbc.update("INSERT INTO im_account (id, app_id, user_id, sdk_account) VALUES (?, ?, ?, ?)",
                accountId, appId, sdkAccount.split("\\*")[0], sdkAccount);
        jdbc.update("INSERT INTO im_member (id, session_id, account_id, mix_flow_type) VALUES (?, ?, ?, ?)",
                uniq("m"), sessionId, accountId, mixFlowType);
    }

    /** The sdk account of the session's master or slave member. */
    protected String sdkAccount(String sessionId, String mixFlowType) {
        return jdbc.queryForObject("SELECT a.sdk_account FROM im_member m JOIN im_account a ON a.id = m.account_id"
                + " WHERE m.session_id = ? AND m.mix_flow_type = ?", String.class, sessionId, mixFlowType);
    }

    /** The im_mixted_flow row startMixedFlow leaves for a mix of the stream: no file yet. */
    protected void mixRow(String sessionId, String streamName) {
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, stream_id, mix_stream_session_id, create_date_time)"
                + " VALUES (?, ?, ?, ?, '2026-01-01 00:00:00')", uniq("f"), sessionId,
                "YOUR_SDK_APP_ID_" + streamName, "common_access" + streamName);
    }

    /** A recording callback of the live service for a mixed stream (channel_id without the app prefix). */
    protected static JSONObject recording(String streamName, String fileId, String format, String url, long start, long end) {
        JSONObject cb = new JSONObject(true);
        cb.put("event_type", 100);
        cb.put("stream_id", streamName);
        cb.put("channel_id", streamName);
        cb.put("file_id", fileId);
        cb.put("file_format", format);
        cb.put("task_id", "task-" + fileId);
        cb.put("start_time", start);
        cb.put("end_time", end);
        cb.put("duration", (int) (end - start));
        cb.put("file_size", 4096L);
        cb.put("video_id", "vid-" + fileId);
        cb.put("video_url", url);
        return cb;
    }

    /** Publishes a message on the IM topic exchange as the IM cloud's relay does. */
    protected void publish(String routeKey, Object body) {
        rabbitTemplate.convertAndSend("ehos-im-topic", routeKey, JSON.toJSONString(body));
    }

    protected Map<String, Object> row(String sql, Object... args) {
        List<Map<String, Object>> rows = jdbc.queryForList(sql, args);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Polls for up to 20 s until probe gives a non-null value; null if it never does. */
    protected static <T> T await(Supplier<T> probe) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = probe.get();
            if (value != null || System.currentTimeMillis() > end) {
                return value;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    /** The first request the business systems got (stand-in) whose body matches. */
    protected static JSONObject bizRequest(Predicate<JSONObject> body) {
        return StandIn.state().getJSONArray("biz_requests").stream().map(o -> (JSONObject) o)
                .filter(r -> r.get("body") instanceof JSONObject && body.test(r.getJSONObject("body")))
                .findFirst().orElse(null);
    }

    protected static JSONObject vodTask(Predicate<JSONObject> request) {
        return StandIn.state().getJSONArray("vod_tasks").stream().map(o -> (JSONObject) o)
                .filter(t -> request.test(t.getJSONObject("Request"))).findFirst().orElse(null);
    }
}
