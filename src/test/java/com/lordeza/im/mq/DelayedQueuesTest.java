package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.StandIn;
import com.lordeza.im.util.RabbitMqUtils;
import com.lordeza.im.util.TencentSigUtils;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;

/**
 * The two queues behind audio.delayed_exchange (a plain direct exchange on this broker, so the
 * x-delay is not waited for): send.message.delayed.order and audio.delayed.order.test.
 */
class DelayedQueuesTest extends MqTest {

    @Test
    void delayedSystemMessageIsSentToTheImCloudAndSaved() {
        String sessionId = session("zxzx", uniq("t"), uniq("N15"));
        String userId = uniq("u");
        String text = uniq("delayed ");
        JSONArray msgData = new JSONArray();
        msgData.add(singleMsg(userId, text, 60_000L));
        msgData.add(singleMsg(userId, text + " not due", null));
        JSONObject payload = new JSONObject();
        payload.put("messageType", "1system");
        payload.put("msgData", msgData);
        payload.put("sessionId", sessionId);
        payload.put("zkFlag", false);

        RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate, payload.toJSONString(), 60_000L);

        await("the delayed message row", () -> count("SELECT COUNT(*) FROM im_message WHERE session_id = ?", sessionId) == 1);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM im_message WHERE session_id = ?", sessionId);
        String receiver = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, userId);
        assertThat(row).containsEntry("message", text).containsEntry("msg_type", "system").containsEntry("receiver_id", receiver);
        await("its receiver", () -> count("SELECT COUNT(*) FROM im_single_msg_relation WHERE single_msg_id = ? AND receiver_id = ?",
                row.get("id"), receiver) == 1);
        // only the message with a syncFlag went out, custom data from the administrator
        assertThat(sentTexts()).contains(text).doesNotContain(text + " not due");
    }

    @Test
    void delayedGroupSystemNoticeGoesToTheGroupAndIsSavedWithItsReceivers() throws Exception {
        String sessionId = session("ychz", uniq("t"), uniq("N15"));
        String groupId = "@TGS#" + sessionId;
        String adminSig = TencentSigUtils.genNewTLSSignatureEx("1400000001", "test-sdk-key-0123456789abcdef", "administrator");
        new RestTemplate().postForObject(StandIn.URL + "/v4/group_open_http_svc/create_group?sdkappid=1400000001"
                + "&identifier=administrator&usersig=" + adminSig, JSON.parseObject("{\"Type\":\"Public\",\"Name\":\"g\",\"GroupId\":\""
                + groupId + "\"}"), String.class);
        String member = account("app-patient", "EHOS_PATIENT");
        jdbc.update("INSERT INTO im_member (id, session_id, account_id, patient_id) SELECT ?, ?, id, 'p1' FROM im_account WHERE sdk_account = ?",
                uniq("mb"), sessionId, member);
        String receiverUserId = uniq("u");
        String text = uniq("notice ");
        JSONObject msg = JSON.parseObject("{\"actionType\":\"system\",\"syncFlag\":1000,\"toAccount\":[{\"appCode\":\"EHOS_DOCTOR\"}]}");
        msg.getJSONArray("toAccount").getJSONObject(0).put("userId", receiverUserId);
        msg.put("message", text);
        JSONObject payload = new JSONObject();
        payload.put("messageType", "2system");
        payload.put("msgData", new JSONArray(List.of(msg)));
        payload.put("session", JSON.parseObject("{\"id\":\"" + sessionId + "\",\"groupId\":\"" + groupId + "\"}"));

        RabbitMqUtils.sendMessageDelayedOrder(rabbitTemplate, payload.toJSONString(), 1000L);

        await("the group notice row", () -> count("SELECT COUNT(*) FROM im_group_msg WHERE session_id = ?", sessionId) == 1);
        Map<String, Object> row = jdbc.queryForMap("SELECT * FROM im_group_msg WHERE session_id = ?", sessionId);
        assertThat(row).containsEntry("group_id", groupId).containsEntry("msg_content", text).containsEntry("msg_type", "system");
        String receiver = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, receiverUserId);
        await("its receiver", () -> count("SELECT COUNT(*) FROM im_group_msg_relation WHERE group_msg_id = ? AND receiver_id = ?",
                row.get("id"), receiver) == 1);
        JSONObject notice = StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONArray("notifications")
                .toJavaList(JSONObject.class).stream().filter(n -> groupId.equals(n.getString("GroupId"))).findFirst().orElseThrow();
        assertThat(notice.getString("Content")).isEqualTo(text);
    }

    @Test
    void delayedAudioIsPushedToTheBusinessSystemAndMarked() {
        String fileId = uniq("f");
        String node = uniq("N24");
        String sessionId = session("mqtest", uniq("t"), node);
        audio(fileId, sessionId);

        RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, fileId, 300);

        await("the audio marked as pushed", () -> "1".equals(callBackBusiness(fileId)));
        JSONObject push = awaitBizRequest("/" + node + "/mqtest/transcode");
        assertThat(push.getJSONObject("body")).containsEntry("fileId", fileId).containsEntry("sessionId", sessionId)
                .containsEntry("isMix", "mixed").containsEntry("pushType", "transcode_to_mp4");
    }

    @Test
    void delayedAudioCoveredByAVideoOfTheSameSessionIsNotPushed() {
        String fileId = uniq("f");
        String node = uniq("N24");
        String sessionId = session("mqtest", uniq("t"), node);
        audio(fileId, sessionId);
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type, call_back_params)"
                + " VALUES (?, ?, ?, '0', '{\"start_time\":1700000100,\"end_time\":1700000200}')", uniq("v"), sessionId, uniq("fv"));

        RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, fileId, 300);

        await("the audio marked as not pushed", () -> "2".equals(callBackBusiness(fileId)));
        assertThat(bizRequests("/" + node + "/")).isEmpty();
    }

    private void audio(String fileId, String sessionId) {
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type) VALUES (?, ?, ?, '1')",
                uniq("mf"), sessionId, fileId);
        jdbc.update("INSERT INTO media_process (file_id, type, start_time, end_time, video_url) VALUES (?, 1, 1700000000, 1700000300, ?)",
                fileId, "http://127.0.0.1/" + fileId + ".aac");
    }

    private String callBackBusiness(String fileId) {
        return jdbc.queryForObject("SELECT callBackBusiness FROM im_mixted_flow WHERE file_id = ?", String.class, fileId);
    }

    private static JSONObject singleMsg(String userId, String text, Long syncFlag) {
        JSONObject msg = JSON.parseObject("{\"actionType\":\"system\",\"toAccount\":{\"appCode\":\"EHOS_PATIENT\"}}");
        msg.getJSONObject("toAccount").put("userId", userId);
        msg.put("message", text);
        msg.put("syncFlag", syncFlag);
        return msg;
    }

    private static List<String> sentTexts() {
        return StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONArray("c2c_msgs")
                .toJavaList(JSONObject.class).stream()
                .map(m -> m.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent").getString("Data"))
                .collect(Collectors.toList());
    }
}
