/*
 * Checks what the application does with messages that go through the delayed exchange: single and
 * group pushes posted over REST, and audio file ids published straight to it. Each test builds its
 * own session, accounts or media rows from unique ids, so it can pick out its own rows and
 * requests. It waits for the database effect, then compares both the rows and what StandIn
 * recorded as sent to the IM service or to the business system. Every id is unique, so the tests
 * do not depend on each other's order.
 */
package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.StandIn;
import com.lordeza.im.util.RabbitMqUtils;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

/**
 * The two queues behind audio.delayed_exchange (on this broker a plain direct exchange that holds
 * every message 2 s, whatever its x-delay): send.message.delayed.order and audio.delayed.order.test.
 */
class DelayedQueuesTest extends MqTest {

    @Test
    void delayedSingleMessagesAreEachSentAndSavedOnce() throws InterruptedException {
        String treatmentId = uniq("t");
        // The session is keyed by busiCode "zxzx" and the treatment id, which the request below
        // passes as uniqueId.
        String sessionId = session("zxzx", treatmentId, uniq("N15"));
        String userId = uniq("u");
        String text = uniq("delayed ");
        // Two messages with different suffixes let the assertions tell a missing message from a
        // duplicated one.
        JSONArray msgData = new JSONArray(List.of(singleMsg(userId, text + "1"), singleMsg(userId, text + "2")));

        rest.postForObject("/impush/pushsinglemsg", new JSONObject().fluentPut("busiCode", "zxzx")
                .fluentPut("uniqueId", treatmentId).fluentPut("msgData", msgData), String.class);

        // Waiting for at least two rows, not exactly two, lets the loop stop as soon as both
        // arrive; a duplicate is caught after the pause below.
        await("the delayed message rows", () -> count("SELECT COUNT(*) FROM im_message WHERE session_id = ?", sessionId) >= 2);
        // Gives any second delivery time to land, so containsExactlyInAnyOrder can fail on a
        // duplicate row or send.
        Thread.sleep(1000);
        String receiver = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, userId);
        // Only the receiver's system rows are counted, so any other rows of the session do not
        // affect the check.
        assertThat(jdbc.queryForList("SELECT message FROM im_message WHERE session_id = ? AND msg_type = 'system' AND receiver_id = ?",
                String.class, sessionId, receiver)).containsExactlyInAnyOrder(text + "1", text + "2");
        // The sent list is shared by all tests, so it is filtered on this test's unique prefix
        // before being compared.
        assertThat(sentTexts()).filteredOn(t -> t != null && t.startsWith(text)).containsExactlyInAnyOrder(text + "1", text + "2");
    }

    @Test
    void delayedGroupMessagesGoOutOnceAsAGroupMessageFromTheSenderAndASystemNotice() throws InterruptedException {
        String treatmentId = uniq("g");
        String doctor = "d" + treatmentId;
        String patient = "p" + treatmentId;
        // The group id is taken from group(treatmentId) and is then used to find this test's rows
        // and StandIn entries.
        String groupId = group(treatmentId);
        String text = uniq("group ");

        // The format arguments go in order: treatment id, text, doctor user id, text, patient user
        // id.
        rest.postForObject("/impush/pushgroupmsg", JSON.parseObject(("{\"busiCode\":\"ptlt\",\"treatmentId\":\"%s\",\"msgData\":["
                + "{\"actionType\":\"user\",\"syncFlag\":1000,\"message\":\"%s user\",\"fromAccount\":{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"%s\"}},"
                + "{\"actionType\":\"system\",\"syncFlag\":1000,\"message\":\"%s notice\",\"toAccount\":[{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"%s\"}]}]}")
                .formatted(treatmentId, text, doctor, text, patient)), String.class);

        await("the delayed group rows", () -> count("SELECT COUNT(*) FROM im_group_msg WHERE group_id = ?", groupId) >= 2);
        Thread.sleep(1000);
        String doctorId = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, doctor);
        String patientId = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, patient);
        // For system rows the id is the receiver from the relation table, and for user rows it is
        // the sender; the LEFT JOIN keeps rows that have no relation row.
        assertThat(jdbc.queryForList("SELECT CONCAT(g.msg_type, '|', g.msg_content, '|', IF(g.msg_type = 'system', r.receiver_id, g.sender_id))"
                + " FROM im_group_msg g LEFT JOIN im_group_msg_relation r ON r.group_msg_id = g.id WHERE g.group_id = ?", String.class, groupId))
                .containsExactlyInAnyOrder("TIMTextElem|" + text + " user|" + doctorId, "system|" + text + " notice|" + patientId);
        JSONObject im = StandIn.state().getJSONObject("im").getJSONObject("1400000001");
        // Exactly one group message from the doctor's sdk account shows the user message went out
        // once and was sent as the doctor.
        assertThat(im.getJSONArray("group_msgs").toJavaList(JSONObject.class)).filteredOn(m -> groupId.equals(m.getString("GroupId")))
                .extracting(m -> m.getString("From_Account")).containsExactly(
                        jdbc.queryForObject("SELECT sdk_account FROM im_account WHERE id = ?", String.class, doctorId));
        // Exactly one notification with the notice text shows the system message was sent once.
        assertThat(im.getJSONArray("notifications").toJavaList(JSONObject.class)).filteredOn(n -> groupId.equals(n.getString("GroupId")))
                .extracting(n -> n.getString("Content")).containsExactly(text + " notice");
    }

    @Test
    void delayedAudioIsPushedToTheBusinessSystemAndMarked() {
        String fileId = uniq("f");
        String node = uniq("N24");
        String sessionId = session("mqtest", uniq("t"), node);
        // The audio is a product_type '1' flow whose media window runs from 1700000000 to
        // 1700000300.
        audio(fileId, sessionId);

        // The file id is published to the delayed exchange; the broker holds it about 2 s whatever
        // this value is.
        RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, fileId, 300);

        // The test treats callBackBusiness "1" as meaning the audio was pushed.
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
        // This product_type '0' row has a window of 1700000100 to 1700000200, which lies inside
        // the audio's window of 1700000000 to 1700000300, so the audio counts as covered.
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type, call_back_params)"
                + " VALUES (?, ?, ?, '0', '{\"start_time\":1700000100,\"end_time\":1700000200}')", uniq("v"), sessionId, uniq("fv"));

        RabbitMqUtils.senderDelayedPrescriptionOrder(rabbitTemplate, fileId, 300);

        // Value "2" marks the audio as not pushed, and the empty request list below confirms
        // nothing was sent for the node.
        await("the audio marked as not pushed", () -> "2".equals(callBackBusiness(fileId)));
        assertThat(bizRequests("/" + node + "/")).isEmpty();
    }

    private void audio(String fileId, String sessionId) {
        // Inserts the flow row and its media_process row, sharing the file id, so the consumer can
        // find both.
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type) VALUES (?, ?, ?, '1')",
                uniq("mf"), sessionId, fileId);
        jdbc.update("INSERT INTO media_process (file_id, type, start_time, end_time, video_url) VALUES (?, 1, 1700000000, 1700000300, ?)",
                fileId, "http://127.0.0.1/" + fileId + ".aac");
    }

    private String callBackBusiness(String fileId) {
        // Returns the flag the consumer writes, or null until it has set one.
        return jdbc.queryForObject("SELECT callBackBusiness FROM im_mixted_flow WHERE file_id = ?", String.class, fileId);
    }

    private static JSONObject singleMsg(String userId, String text) {
        // The toAccount here is a single object, unlike the array in the group request.
        JSONObject msg = JSON.parseObject("{\"actionType\":\"system\",\"syncFlag\":1000,\"toAccount\":{\"appCode\":\"EHOS_PATIENT\"}}");
        msg.getJSONObject("toAccount").put("userId", userId);
        msg.put("message", text);
        return msg;
    }

    private static List<String> sentTexts() {
        // Takes the Data of each c2c message's first body element, which is where the test expects
        // the pushed text to be.
        return StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONArray("c2c_msgs")
                .toJavaList(JSONObject.class).stream()
                .map(m -> m.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent").getString("Data"))
                .collect(Collectors.toList());
    }
}
