package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.fail;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import com.lordeza.im.util.RedisUtil;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

/** Helpers shared by the MQ and business-push tests: publishing, waiting, stand-in requests, rows. */
abstract class MqTest extends IntegrationTest {

    @Autowired
    protected RabbitTemplate rabbitTemplate;
    @Autowired
    protected RedisUtil redisUtil;

    /** Publishes a JSON body to the program's topic exchange, as the IM callback relay does. */
    protected void publishIm(String routingKey, Object body) {
        rabbitTemplate.convertAndSend("ehos-im-topic", routingKey, body instanceof String ? body : JSON.toJSONString(body));
    }

    /** Waits up to 20 s for the condition. */
    protected static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /** The business-system requests the stand-in received whose path contains the given part. */
    protected static List<JSONObject> bizRequests(String pathPart) {
        return StandIn.state().getJSONArray("biz_requests").toJavaList(JSONObject.class).stream()
                .filter(r -> r.getString("path").contains(pathPart)).collect(Collectors.toList());
    }

    protected static JSONObject awaitBizRequest(String pathPart) {
        await("a business request to " + pathPart, () -> !bizRequests(pathPart).isEmpty());
        return bizRequests(pathPart).get(0);
    }

    protected String session(String busiCode, String treatmentId, String nodeCode) {
        String id = uniq("s");
        jdbc.update("INSERT INTO im_session (id, treatment_id, business_code, business_node_code, group_id, type)"
                + " VALUES (?, ?, ?, ?, ?, '1')", id, treatmentId, busiCode, nodeCode, "@TGS#" + id);
        return id;
    }

    /** An im_account row of the application appId (deploy-data.sql); returns its sdk account (id*APPCODE). */
    protected String account(String appId, String appCode) {
        String userId = uniq("u");
        String sdkAccount = uniq("") + "*" + appCode;
        jdbc.update("INSERT INTO im_account (id, app_id, user_id, sdk_account, line_status) VALUES (?, ?, ?, ?, 0)",
                uniq("a"), appId, userId, sdkAccount);
        return sdkAccount;
    }

    /** A callback of the IM cloud carrying the business extension as a TIMCustomElem. */
    protected static JSONObject callback(String from, String to, String busiCode, String treatmentId, String clientMsgId) {
        JSONObject ext = new JSONObject();
        ext.put("businessCode", busiCode);
        ext.put("appointmentId", treatmentId);
        ext.put("msgType", "TEXT");
        ext.put("msgId", clientMsgId);
        ext.put("UserAction", 2000);
        JSONObject body = new JSONObject();
        body.put("From_Account", from);
        body.put("To_Account", to);
        body.put("MsgSeq", 7);
        body.put("MsgTime", System.currentTimeMillis() / 1000);
        body.put("OptPlatform", "iOS");
        body.put("MsgBody", JSON.parseArray("[{\"MsgType\":\"TIMTextElem\",\"MsgContent\":{\"Text\":\"hello\"}},"
                + "{\"MsgType\":\"TIMCustomElem\",\"MsgContent\":{\"Data\":" + JSON.toJSONString(ext.toJSONString()) + "}}]"));
        return body;
    }

    protected int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /** The no-reply recorder of the conversation (Redis), in whichever minute bucket the timer lists; or null. */
    protected JSONObject recorder(String treatmentId) {
        return recorders().filter(r -> treatmentId.equals(r.getString("treatmentId"))).findFirst().orElse(null);
    }

    /** Every no-reply recorder (Redis) of the minute buckets the timer lists. */
    protected Stream<JSONObject> recorders() {
        return redisUtil.lGet("circularPush", 0, -1).stream()
                .flatMap(timer -> redisUtil.lGet(((JSONObject) timer).getString("timerName"), 0, -1).stream())
                .map(JSONObject.class::cast);
    }
}
