/*
 * Publishes IM callback bodies to the topic exchange with different im.msg routing keys and checks
 * the effect of each: saved c2c and group rows, the business unread push and its log, and account
 * and online-status changes. Each test creates its own session and sdk accounts through MqTest
 * helpers and waits on the database or Redis. The last test stops the listener container to read
 * the queue depth, which shows that ignored routing keys are still acknowledged, and then starts
 * the container again.
 */
package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;
import org.springframework.beans.factory.annotation.Autowired;

/** RabbitMqLisenter: queue ehos-im on ehos-im-topic (im.msg.#), dispatch by routing key, manual ack. */
class RabbitMqListenerTest extends MqTest {

    /**
     * Injected only so the last test can stop and restart consumption of ehos-im.
     */
    @Autowired
    private SimpleMessageListenerContainer messageContainer;

    @Test
    void c2cMessageIsSavedAndItsUnreadPushReachesTheBusinessSystem() {
        String treatmentId = uniq("t");
        String node = uniq("N17");
        String sessionId = session("jtys", treatmentId, node);
        String patient = account("app-patient", "EHOS_PATIENT");
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String clientMsgId = uniq("m");

        // The routing key selects the c2c branch, and callback() puts the business code and
        // treatment id into the custom element so the message resolves to the session above.
        publishIm("im.msg.c2c.msg", callback(patient, doctor, "jtys", treatmentId, clientMsgId));

        await("the c2c message row", () -> count("SELECT COUNT(*) FROM im_message WHERE client_msg_id = ?", clientMsgId) == 1);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM im_message WHERE client_msg_id = ?", clientMsgId);
        // api_msg_id "7" comes from the MsgSeq that callback() sets.
        assertThat(row).containsEntry("session_id", sessionId).containsEntry("message", "hello")
                .containsEntry("msg_type", "TIMTextElem").containsEntry("api_msg_id", "7");
        // jtys: the unread push goes through queue A to the configured business address
        JSONObject push = awaitBizRequest("/" + node + "/jtys/unread");
        assertThat(push.getString("method")).isEqualTo("POST");
        // The push is expected to carry the receiving doctor's sdk account.
        assertThat(push.getJSONObject("body")).containsEntry("sessionId", sessionId)
                .containsEntry("clientMsgId", clientMsgId).containsEntry("pushType", "msg_jtys_un_read")
                .containsEntry("sdkAccount", doctor);
        // Waited for separately because the log row may be written after the request reaches
        // StandIn.
        await("the push log", () -> count("SELECT COUNT(*) FROM im_busi_push_log WHERE url LIKE ?"
                + " AND request_params LIKE ?", "%/" + node + "/jtys/unread", "%" + clientMsgId + "%") == 1);
    }

    @Test
    void groupMessageIsSaved() {
        String treatmentId = uniq("t");
        String sessionId = session("ychz", treatmentId, uniq("N18"));
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String clientMsgId = uniq("g");
        JSONObject body = callback(doctor, null, "ychz", treatmentId, clientMsgId);
        // Matches the "@TGS#" + id group id that session() stored, so the group message resolves
        // to this session.
        body.put("GroupId", "@TGS#" + sessionId);

        publishIm("im.msg.group.msg", body);

        await("the group message row", () -> count("SELECT COUNT(*) FROM im_group_msg WHERE client_msg_id = ?", clientMsgId) == 1);
        assertThat(jdbc.queryForMap("SELECT * FROM im_group_msg WHERE client_msg_id = ?", clientMsgId))
                .containsEntry("session_id", sessionId).containsEntry("group_id", "@TGS#" + sessionId)
                .containsEntry("msg_content", "hello").containsEntry("msg_type", "TIMTextElem");
    }

    @Test
    void stateChangeUpdatesTheAccountAndTheDoctorsOnlineStatus() {
        String doctor = account("app-doctor", "EHOS_DOCTOR");

        // Waiting for the online state before publishing Logout makes sure Login was handled
        // first, so the final state comes from Logout.
        publishIm("im.msg.changestate", stateChange(doctor, "Login"));
        await("the doctor online", () -> count("SELECT COUNT(*) FROM im_account WHERE sdk_account = ? AND line_status = 1", doctor) == 1);
        publishIm("im.msg.changestate", stateChange(doctor, "Logout"));

        // Waits for the Redis offline marker, which the Logout is expected to set.
        await("the doctor offline", () -> "OFFLINE".equals(redisUtil.get(doctor + "_OFFLINE")));
        assertThat(jdbc.queryForMap("SELECT line_status, reseaon FROM im_account WHERE sdk_account = ?", doctor))
                .containsEntry("line_status", 0).containsEntry("reseaon", "reason-Logout");
        // sdk_appid is expected to be the SdkAppid value that stateChange() puts in the body.
        assertThat(jdbc.queryForMap("SELECT online_status, sdk_appid FROM im_online_status WHERE sdk_account = ?", doctor))
                .containsEntry("online_status", "Logout").containsEntry("sdk_appid", "1400000001");
    }

    @Test
    void groupCreateAndUnknownKeysAreAckedWithoutEffect() throws Exception {
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        // A group-create key, then an unknown key with a body that is not JSON; neither should
        // leave a trace or block the queue.
        publishIm("im.msg.group.create.msg", "{\"GroupId\":\"@TGS#x\",\"Type\":\"Public\"}");
        publishIm("im.msg.no.such.key", "not json at all");
        publishIm("im.msg.changestate", stateChange(doctor, "Login"));
        // The later message being handled shows the consumer got past both earlier ones.
        await("the message after them", () -> count("SELECT COUNT(*) FROM im_account WHERE sdk_account = ? AND line_status = 1", doctor) == 1);

        // Stopping the consumer would put back every delivery not acked; none may be left.
        messageContainer.stop();
        try {
            assertThat(new RabbitAdmin(rabbitTemplate.getConnectionFactory()).getQueueInfo("ehos-im").getMessageCount()).isZero();
        } finally {
            // Restarted in finally so later tests still have a consumer even if the assertion
            // fails.
            messageContainer.start();
        }
    }

    /**
     * Builds a State.StateChange callback whose Reason is "reason-" + action, which is what the
     * account row is later compared with.
     */
    private static JSONObject stateChange(String sdkAccount, String action) {
        JSONObject info = new JSONObject();
        info.put("Action", action);
        info.put("To_Account", sdkAccount);
        info.put("Reason", "reason-" + action);
        JSONObject body = new JSONObject();
        body.put("CallbackCommand", "State.StateChange");
        body.put("SdkAppid", "1400000001");
        body.put("OptPlatform", "iOS");
        body.put("Info", info);
        return body;
    }
}
