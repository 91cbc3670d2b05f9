/*
 * Exercises the message endpoints end to end with JSON posts. Sessions are saved through /imapi,
 * messages go out through /impush, IM cloud callbacks arrive at /immsg/receiveMsg, and recalls and
 * queries go through /immsg. Each test then checks what StandIn.state() recorded per IM
 * application (c2c_msgs, group_msgs, notifications) and what was stored in im_message,
 * im_message_jskf, im_group_msg and their relation tables. A unique treatment id t also names the
 * users, doctor d<t> and patient p<t>, so their accounts can be looked up by user_id after the
 * session call has created them.
 */
package com.lordeza.im.message;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Jobs 12-14, 16 and 21: pushed single and group messages, recalls, IM cloud callbacks and message queries. */
class MessageJobsTest extends IntegrationTest {

    /**
     * SdkAppid is fixed; each call fills in the callback command and the platform, which is stored
     * as opt_platform.
     */
    private static final String RECEIVE = "/immsg/receiveMsg?SdkAppid=1400000001&CallbackCommand=%s&OptPlatform=%s";

    @Test
    void pushSingleMsgSendsUserAndSystemMessagesAndStoresThemInPlainOrJskfTables() {
        String t = uniq("t");
        // The jskf session uses treatment t + j, but because the session helper strips the j it
        // has the same doctor and patient users as the plain one.
        session("/imapi/saveimsession", t);
        session("/imapi/saveNewImsession", t + "j");

        // One batch holds a user message from patient to doctor and a system message to the
        // patient.
        JSONObject reply = post("/impush/pushsinglemsg", ("{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":["
                + userMsg("hello doctor", "EHOS_PATIENT", "p" + t, "EHOS_DOCTOR", "d" + t) + ","
                + "{\"actionType\":\"system\",\"message\":\"{\\\"notice\\\":1}\",\"toAccount\":{\"appCode\":\"EHOS_PATIENT\","
                + "\"userId\":\"p%s\"}}]}").formatted(t, t));
        // uniqueId t + j targets the jskf session, so this message is stored apart from the plain
        // ones.
        post("/impush/pushsinglemsg", "{\"busiCode\":\"wlmz\",\"uniqueId\":\"%sj\",\"msgData\":[%s]}"
                .formatted(t, userMsg("jskf hello", "EHOS_DOCTOR", "d" + t, "EHOS_PATIENT", "p" + t)));

        assertThat(reply.getString("code")).isEqualTo("0");
        JSONObject sent = onlyC2c(m -> m.getString("To_Account").equals(sdk("d" + t)));
        assertThat(sent.getString("From_Account")).isEqualTo(sdk("p" + t));
        assertThat(sent.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent").getString("Text")).isEqualTo("hello doctor");
        // System messages leave from the administrator account and go out as custom elements, as
        // the next check shows.
        JSONObject notice = onlyC2c(m -> m.getString("To_Account").equals(sdk("p" + t)) && m.getString("From_Account").equals("administrator"));
        assertThat(notice.getJSONArray("MsgBody").getJSONObject(0).getString("MsgType")).isEqualTo("TIMCustomElem");

        String sessionId = jdbc.queryForObject("SELECT id FROM im_session WHERE treatment_id = ?", String.class, t);
        // api_msg_id and time_stamp are the MsgSeq and MsgTime of the message the IM cloud
        // recorded, and sender and receiver are im_account ids, not sdk accounts.
        assertThat(rows("SELECT message, msg_type, api_msg_id, sender_id, receiver_id, time_stamp FROM im_message "
                + "WHERE session_id = ? AND msg_type = 'TIMTextElem'", sessionId)).containsExactly(Map.of("message", "hello doctor",
                "msg_type", "TIMTextElem", "api_msg_id", sent.getString("MsgSeq"), "sender_id", accountId("p" + t),
                "receiver_id", accountId("d" + t), "time_stamp", sent.getLong("MsgTime")));
        // The system message's receiver is kept in im_single_msg_relation, and its sender is the
        // administrator account of app-patient.
        assertThat(rows("SELECT m.message, m.sender_id, r.receiver_id FROM im_message m JOIN im_single_msg_relation r "
                + "ON r.single_msg_id = m.id WHERE m.session_id = ? AND m.msg_type = 'system'", sessionId))
                .containsExactly(Map.of("message", "{\"notice\":1}", "receiver_id", accountId("p" + t), "sender_id",
                        jdbc.queryForObject("SELECT id FROM im_account WHERE app_id = 'app-patient' AND user_id = 'administrator'",
                                String.class)));
        assertThat(jdbc.queryForObject("SELECT m.message FROM im_message_jskf m JOIN im_session_jskf s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ?", String.class, t + "j")).isEqualTo("jskf hello");
    }

    @Test
    void concurrentPushesStoreEachMessageUnderItsOwnMsgId() throws Exception {
        String t = uniq("t");
        session("/imapi/saveimsession", t);

        // Eight pushes run at once into one session, and each must get its own msg_id.
        parallel(8, i -> post("/impush/pushsinglemsg", ("{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":[{\"actionType\":"
                + "\"system\",\"message\":\"n%d\",\"toAccount\":{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"p%s\"}}]}").formatted(t, i, t)));

        assertThat(jdbc.queryForList("SELECT m.msg_id FROM im_message m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ?", Long.class, t)).hasSize(8).doesNotHaveDuplicates();
    }

    @Test
    void systemMessagesOfOneBatchGoOutThroughEachReceiversOwnImApplication() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);

        // The second receiver, o<t> of EHOS_OTHER, is not a session member.
        post("/impush/pushsinglemsg", ("{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":["
                + "{\"actionType\":\"system\",\"message\":\"one\",\"toAccount\":{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"p%s\"}},"
                + "{\"actionType\":\"system\",\"message\":\"two\",\"toAccount\":{\"appCode\":\"EHOS_OTHER\",\"userId\":\"o%s\"}}]}")
                .formatted(t, t, t));

        // The patient's message is recorded under application 1400000001 and the other one under
        // 1400000002, each receiver's own application.
        assertThat(c2c(m -> m.getString("To_Account").equals(sdk("p" + t)))).hasSize(1);
        assertThat(objects(StandIn.state().getJSONObject("im").getJSONObject("1400000002").getJSONArray("c2c_msgs"),
                m -> m.getString("To_Account").equals(sdk("o" + t)))).hasSize(1);
    }

    @Test
    void pushSingleUserMsgSendsTextAndCustomElementsWithoutStoringThem() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);

        // The message is itself escaped JSON with a text and a data part, which become a text
        // element and a custom element.
        post("/impush/pushsingleusermsg", "{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":[%s]}".formatted(t,
                userMsg("{\\\"text\\\":\\\"see you\\\",\\\"data\\\":{\\\"Data\\\":\\\"card\\\"}}", "EHOS_DOCTOR", "d" + t,
                        "EHOS_PATIENT", "p" + t)));

        JSONArray body = onlyC2c(m -> m.getString("To_Account").equals(sdk("p" + t))).getJSONArray("MsgBody");
        assertThat(body.getJSONObject(0).getJSONObject("MsgContent").getString("Text")).isEqualTo("see you");
        assertThat(body.getJSONObject(1)).containsEntry("MsgType", "TIMCustomElem");
        assertThat(body.getJSONObject(1).getJSONObject("MsgContent").getString("Data")).isEqualTo("card");
        // This endpoint only sends: no im_message row exists for the session.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_message m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ?", Integer.class, t)).isZero();
    }

    @Test
    void pushesToUnknownSessionsOrAccountsTheImCloudRefusesStoreNothing() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);

        // The receiver s<t> belongs to no session this test made, yet an account for it exists
        // afterwards, as the check below shows.
        post("/impush/pushsinglemsg", "{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":[%s]}"
                .formatted(t, userMsg("to a stranger", "EHOS_PATIENT", "p" + t, "EHOS_DOCTOR", "s" + t)));
        // uniqueId t + x matches no session, and the next post leaves out msgData entirely.
        JSONObject noSession = post("/impush/pushsinglemsg", "{\"busiCode\":\"wlmz\",\"uniqueId\":\"%sx\",\"msgData\":[]}".formatted(t));
        JSONObject noData = post("/impush/pushsinglemsg", "{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\"}".formatted(t));

        // the stranger's account exists here but was never imported into the IM cloud, which refuses the message
        assertThat(sdk("s" + t)).isNotNull();
        // The IM cloud recorded no message to the stranger, and none is stored against its
        // account.
        assertThat(c2c(m -> m.getString("To_Account").equals(sdk("s" + t)))).isEmpty();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_message WHERE receiver_id = ?", Integer.class, accountId("s" + t))).isZero();
        assertThat(noSession.getString("msg")).isEqualTo("会话不存在!");
        assertThat(noData.getString("code")).isEqualTo("-1");
        assertThat(noData.getString("msg")).contains("msgData");
    }

    @Test
    void pushGroupMsgSendsUserMessagesAndSystemNotificationsAndStoresThem() {
        String t = uniq("g");
        String groupId = group(t);

        post("/impush/pushgroupmsg", ("{\"busiCode\":\"ptlt\",\"treatmentId\":\"%s\",\"msgData\":["
                + "{\"actionType\":\"user\",\"message\":\"hello group\",\"fromAccount\":{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"d%s\"}},"
                + "{\"actionType\":\"system\",\"message\":\"to all\"},"
                + "{\"actionType\":\"system\",\"message\":\"to patient\",\"toAccount\":[{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"p%s\"}]}]}")
                .formatted(t, t, t));

        JSONObject im = StandIn.state().getJSONObject("im").getJSONObject("1400000001");
        // The group message is found by GroupId among all group messages this application
        // recorded.
        JSONObject sent = objects(im.getJSONArray("group_msgs"), m -> m.getString("GroupId").equals(groupId)).get(0);
        assertThat(sent.getString("From_Account")).isEqualTo(sdk("d" + t));
        List<JSONObject> notices = objects(im.getJSONArray("notifications"), m -> m.getString("GroupId").equals(groupId));
        // The two system messages become group notifications rather than group messages.
        assertThat(notices).extracting(n -> n.getString("Content")).containsExactlyInAnyOrder("to all", "to patient");
        // Only the targeted notice carries ToMembers_Account, and it holds the patient alone.
        assertThat(notices).filteredOn(n -> n.getString("Content").equals("to patient"))
                .flatExtracting(n -> n.getJSONArray("ToMembers_Account")).containsExactly(sdk("p" + t));
        assertThat(rows("SELECT msg_content, msg_type, api_msg_id, sender_id FROM im_group_msg WHERE group_id = ? "
                + "AND msg_type = 'TIMTextElem'", groupId)).containsExactly(Map.of("msg_content", "hello group",
                "msg_type", "TIMTextElem", "api_msg_id", sent.getString("MsgSeq"), "sender_id", accountId("d" + t)));
        // The LEFT JOIN keeps the to-all notice, which has no relation row, with a null receiver;
        // map is used because Map.of refuses null values.
        assertThat(rows("SELECT g.msg_content, r.receiver_id FROM im_group_msg g LEFT JOIN im_group_msg_relation r "
                + "ON r.group_msg_id = g.id WHERE g.group_id = ? AND g.msg_type = 'system'", groupId))
                .containsExactlyInAnyOrder(map("msg_content", "to all", "receiver_id", null),
                        map("msg_content", "to patient", "receiver_id", accountId("p" + t)));
    }

    @Test
    void aGroupMessageFromSomeoneOutsideTheGroupIsRefusedAndNotStored() {
        String t = uniq("g");
        String groupId = group(t);
        // This makes a doctor d<t>s who has an account but is not in the group.
        session("/imapi/saveimsession", t + "s");

        post("/impush/pushgroupmsg", ("{\"busiCode\":\"ptlt\",\"treatmentId\":\"%s\",\"msgData\":[{\"actionType\":\"user\","
                + "\"message\":\"intruder\",\"fromAccount\":{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"d%ss\"}}]}").formatted(t, t));

        assertThat(objects(StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONArray("group_msgs"),
                m -> m.getString("GroupId").equals(groupId))).isEmpty();
        // Nothing is sent to the IM cloud and nothing is stored for the group.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_group_msg WHERE group_id = ?", Integer.class, groupId)).isZero();
    }

    @Test
    void recallMarksTheMessageAndNotifiesTheInitiatorOnceAndTheOtherSideOnce() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);
        // The message to recall is first stored by an after-send callback under client msg id
        // c<t>.
        callbackC2c("p" + t, "d" + t, t, "TEXT", "c" + t, Instant.now().getEpochSecond());

        JSONObject reply = post("/immsg/recall", ("{\"clientMsgId\":\"c%s\",\"sdkAccount\":\"%s\",\"msgType\":0,\"busiCode\":\"wlmz\","
                + "\"treatmentId\":\"%s\"}").formatted(t, sdk("p" + t), t));

        assertThat(reply.getString("code")).isEqualTo("0");
        // Status 1 marks the recall.
        assertThat(jdbc.queryForObject("SELECT status FROM im_message WHERE client_msg_id = ?", Integer.class, "c" + t)).isEqualTo(1);
        // Recall notices are administrator messages whose custom data names the recalled client
        // msg id.
        Predicate<JSONObject> recall = m -> m.getString("From_Account").equals("administrator")
                && m.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent").getString("Data").contains("c" + t);
        // Waits up to 100 rounds of 200 ms for two notices, then pauses once more so that a late
        // duplicate would show up before the counts below.
        for (int i = 0; i < 100 && c2c(recall).size() < 2; i++) {
            sleep();
        }
        sleep();
        Map<String, List<String>> notices = c2c(recall).stream().collect(Collectors.groupingBy(m -> m.getString("To_Account"),
                Collectors.mapping(m -> JSON.parseObject(m.getJSONArray("MsgBody").getJSONObject(0).getJSONObject("MsgContent")
                        .getString("Data")).getJSONObject("data").getString("text"), Collectors.toList())));
        // Each side appears once with a one-item list, so the initiator and the other side each
        // got exactly one notice, with different texts.
        assertThat(notices).containsOnly(Map.entry(sdk("p" + t), List.of("你撤回了一条消息")),
                Map.entry(sdk("d" + t), List.of("对方撤回了一条消息")));
        // Both notices are also stored as system messages of the session.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_message m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ? AND m.msg_type = 'system'", Integer.class, t)).isEqualTo(2);
    }

    @Test
    void recallMarksJskfAndGroupMessagesAndRefusesOtherTypes() {
        String t = uniq("t");
        // Saved as a jskf session, so the callback below lands in im_message_jskf.
        session("/imapi/saveNewImsession", t);
        String groupTreatment = uniq("g");
        String groupId = group(groupTreatment);
        callbackC2c("p" + t, "d" + t, t, "TEXT", "c" + t, Instant.now().getEpochSecond());
        callbackGroup("d" + groupTreatment, groupTreatment, "g" + t, Instant.now().getEpochSecond());

        // msgType 0 recalls a single message, here the jskf one.
        post("/immsg/recall", "{\"clientMsgId\":\"c%s\",\"sdkAccount\":\"%s\",\"msgType\":0,\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\"}"
                .formatted(t, sdk("p" + t), t));
        // msgType 1 recalls the group voice message sent by the group's doctor.
        post("/immsg/recall", "{\"clientMsgId\":\"g%s\",\"sdkAccount\":\"%s\",\"msgType\":1,\"busiCode\":\"ptlt\",\"treatmentId\":\"%s\"}"
                .formatted(t, sdk("d" + groupTreatment), groupTreatment));
        // msgType 5 is neither the single (0) nor the group (1) kind used above and is refused
        // with code 1110002.
        JSONObject wrongType = post("/immsg/recall", "{\"clientMsgId\":\"c%s\",\"msgType\":5}".formatted(t));

        assertThat(jdbc.queryForObject("SELECT status FROM im_message_jskf WHERE client_msg_id = ?", Integer.class, "c" + t)).isEqualTo(1);
        // The group holds just this one message, so its group_id finds it.
        assertThat(jdbc.queryForObject("SELECT status FROM im_group_msg WHERE group_id = ?", Integer.class, groupId)).isEqualTo(1);
        assertThat(wrongType.getString("code")).isEqualTo("1110002");
    }

    @Test
    void imCloudCallbacksStoreSingleAndGroupMessagesAndLineStates() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);
        session("/imapi/saveNewImsession", t + "j");
        String groupTreatment = uniq("g");
        String groupId = group(groupTreatment);
        long now = Instant.now().getEpochSecond();

        JSONObject reply = callbackC2c("p" + t, "d" + t, t, "TEXT", "c" + t, now);
        // A PICTURE message into the jskf session, sent from doctor to patient.
        callbackC2c("d" + t, "p" + t, t + "j", "PICTURE", "j" + t, now);
        callbackGroup("d" + groupTreatment, groupTreatment, "g" + t, now);
        // A login state change for the doctor, with Reason Register.
        post(RECEIVE.formatted("State.StateChange", "Web"),
                "{\"Info\":{\"Action\":\"Login\",\"To_Account\":\"%s\",\"Reason\":\"Register\"}}".formatted(sdk("d" + t)));
        // A before-send callback with arbitrary accounts still gets ActionStatus OK.
        JSONObject before = post(RECEIVE.formatted("C2C.CallbackBeforeSendMsg", "Web"), "{\"From_Account\":\"a\",\"To_Account\":\"b\"}");

        // ErrorCode compares to an int because fastjson parses small numbers as Integer.
        assertThat(reply).containsEntry("ActionStatus", "OK").containsEntry("ErrorCode", 0);
        assertThat(before).containsEntry("ActionStatus", "OK");
        // The text element becomes the message, with the emoji written as the bracketed escape
        // built here; api_msg_id is MsgSeq 77, and opt_platform comes from the query string.
        assertThat(jdbc.queryForMap("SELECT message, msg_type, api_msg_id, opt_platform, time_stamp, sender_id, receiver_id "
                + "FROM im_message WHERE client_msg_id = ?", "c" + t)).containsEntry("message", "hi 😀 text".replace("😀", "[[%F0%9F%98%80]]"))
                .containsEntry("msg_type", "TIMTextElem").containsEntry("api_msg_id", "77").containsEntry("opt_platform", "Web")
                .containsEntry("time_stamp", now).containsEntry("sender_id", accountId("p" + t)).containsEntry("receiver_id", accountId("d" + t));
        // For PICTURE the stored message is the attache url and the type is TIMImageElem.
        assertThat(jdbc.queryForMap("SELECT message, msg_type FROM im_message_jskf WHERE client_msg_id = ?", "j" + t))
                .containsEntry("message", "http://files/j" + t).containsEntry("msg_type", "TIMImageElem");
        // The row is found under the group's real id although the callback's GroupId was x; SOUND
        // becomes TIMSoundElem with the url and duration 7.
        assertThat(jdbc.queryForMap("SELECT msg_content, msg_type, duration, sender_id FROM im_group_msg WHERE group_id = ?", groupId))
                .containsEntry("msg_content", "http://files/g" + t).containsEntry("msg_type", "TIMSoundElem")
                .containsEntry("duration", 7).containsEntry("sender_id", accountId("d" + groupTreatment));
        // The doctor's account gets line_status 1 and the Register reason in the column spelled
        // reseaon.
        assertThat(jdbc.queryForMap("SELECT line_status, reseaon FROM im_account WHERE user_id = ?", "d" + t))
                .containsEntry("line_status", 1).containsEntry("reseaon", "Register");
        assertThat(jdbc.queryForObject("SELECT online_status FROM im_online_status WHERE sdk_account = ?", String.class,
                sdk("d" + t))).isEqualTo("Login");
    }

    @Test
    void callbacksWithoutAnActiveCustomElementAreAnsweredButNotStored() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);
        // A custom element with UserAction 1000 instead of the 2000 that callbackC2c sends.
        String passive = "{\"From_Account\":\"%s\",\"To_Account\":\"%s\",\"MsgSeq\":1,\"MsgBody\":[{\"MsgType\":\"TIMCustomElem\","
                + "\"MsgContent\":{\"Data\":\"{\\\"UserAction\\\":1000,\\\"businessCode\\\":\\\"wlmz\\\",\\\"appointmentId\\\":\\\"%s\\\","
                + "\\\"msgType\\\":\\\"TEXT\\\",\\\"msgId\\\":\\\"x%s\\\"}\"}}]}";

        JSONObject reply = post(RECEIVE.formatted("C2C.CallbackAfterSendMsg", "Web"), passive.formatted(sdk("p" + t), sdk("d" + t), t, t));
        // A callback with no MsgBody at all.
        post(RECEIVE.formatted("C2C.CallbackAfterSendMsg", "Web"), "{\"From_Account\":\"%s\",\"To_Account\":\"%s\"}"
                .formatted(sdk("p" + t), sdk("d" + t)));

        assertThat(reply).containsEntry("ActionStatus", "OK");
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_message m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ?", Integer.class, t)).isZero();
    }

    @Test
    void getImMsgAndNoReadMsgAnswerTheStoredMessagesOfTheSessions() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);
        long now = Instant.now().getEpochSecond();
        // Stored sixty seconds before now, so it sorts before the pushed text.
        callbackC2c("p" + t, "d" + t, t, "TEXT", "c" + t, now - 60);
        // The system message's content carries msgRandom 4711, which the query returns as its
        // msgId.
        post("/impush/pushsinglemsg", ("{\"busiCode\":\"wlmz\",\"uniqueId\":\"%s\",\"msgData\":[%s,{\"actionType\":\"system\","
                + "\"message\":\"{\\\"msgRandom\\\":4711}\",\"toAccount\":{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"p%s\"}}]}")
                .formatted(t, userMsg("pushed text", "EHOS_DOCTOR", "d" + t, "EHOS_PATIENT", "p" + t), t));
        String groupTreatment = uniq("g");
        group(groupTreatment);
        callbackGroup("d" + groupTreatment, groupTreatment, "g" + t, now);

        JSONArray all = post("/immsg/getimmsg", query(t, 0, 10, "DESC") ).getJSONArray("data");
        // query has a single opening brace, so replace puts appCode and userId at the front of the
        // object.
        JSONArray forDoctor = post("/immsg/getimmsg", query(t, 0, 10, "ASC").replace("{", "{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"d"
                + t + "\",")).getJSONArray("data");
        // msgType 0 asks for group messages of the ptlt treatment.
        JSONArray groupMsgs = post("/immsg/getimmsg", "{\"appointmentId\":[\"%s\"],\"businessCode\":\"ptlt\",\"page\":0,\"pageSize\":5,"
                .formatted(groupTreatment) + "\"msgType\":\"0\"}").getJSONArray("data");

        // Without an account filter all three single messages come back, the system message as its
        // raw JSON.
        assertThat(all).extracting(m -> ((JSONObject) m).getString("msgContent"))
                .containsExactlyInAnyOrder("pushed text", "{\"msgRandom\":4711}", "hi 😀 text");
        assertThat(objects(all, m -> m.getString("msgType").equals("system")).get(0).getString("msgId")).isEqualTo("4711");
        // The callback message comes back with its emoji restored, the custom element's msgId and
        // msgType, and the sender's sdk account.
        assertThat(objects(all, m -> m.getString("msgContent").equals("hi 😀 text")).get(0))
                .containsEntry("msgId", "c" + t).containsEntry("msgType", "TEXT").containsEntry("sender", sdk("p" + t))
                .containsEntry("appointmentId", t).containsEntry("businessCode", "wlmz");
        // The doctor sees the callback message and the pushed text in time order, but not the
        // system message sent to the patient.
        assertThat(forDoctor).extracting(m -> ((JSONObject) m).getString("msgContent")).containsExactly("hi 😀 text", "pushed text");
        assertThat(groupMsgs).singleElement().satisfies(m -> assertThat((JSONObject) m).containsEntry("msgType", "SOUND")
                .containsEntry("fileUrl", "http://files/g" + t).containsEntry("duration", 7).containsEntry("msgId", "g" + t));

        // Unread for the doctor holds only c<t>, the one message the doctor received.
        JSONArray unreadSingle = post("/immsg/getimnoreadmsg", "{\"appCode\":\"EHOS_DOCTOR\",\"account\":\"%s\",\"msgType\":1,"
                .formatted(sdk("d" + t)) + "\"appointmentId\":[\"%s\"],\"businessCode\":\"wlmz\"}".formatted(t)).getJSONArray("data");
        // The group query names no appointment and still finds the voice message for the group's
        // patient.
        JSONArray unreadGroup = post("/immsg/getimnoreadmsg", "{\"appCode\":\"EHOS_PATIENT\",\"account\":\"%s\",\"msgType\":0}"
                .formatted(sdk("p" + groupTreatment))).getJSONArray("data");
        assertThat(unreadSingle).singleElement().satisfies(m -> assertThat((JSONObject) m).containsEntry("msgId", "c" + t));
        assertThat(unreadGroup).singleElement().satisfies(m -> assertThat((JSONObject) m).containsEntry("msgId", "g" + t));
        // Treatment t + x has no session, so the session error message comes back.
        assertThat(post("/immsg/getimmsg", query(t + "x", 0, 10, "DESC")).getString("msg")).isEqualTo("会话不存在!");
    }

    @Test
    void messagePagesAreZeroBasedAndSortedByMessageTime() {
        String t = uniq("t");
        session("/imapi/saveimsession", t);
        // Messages land at base + 10 to base + 50, ten seconds apart.
        long base = Instant.now().getEpochSecond() - 600;
        for (int i = 1; i <= 5; i++) {
            callbackC2c("p" + t, "d" + t, t, "TEXT", i + "c" + t, base + i * 10);
        }

        // Pages count from zero: with size 2 in DESC order, the pages give 5,4 then 3,2 then the
        // lone 1.
        assertThat(msgIds(query(t, 0, 2, "DESC"))).containsExactly("5c" + t, "4c" + t);
        assertThat(msgIds(query(t, 1, 2, "DESC"))).containsExactly("3c" + t, "2c" + t);
        assertThat(msgIds(query(t, 2, 2, "DESC"))).containsExactly("1c" + t);
        assertThat(msgIds(query(t, 0, 2, "ASC"))).containsExactly("1c" + t, "2c" + t);
        // startDate base + 20 and endDate base + 40 keep messages 2, 3 and 4, so both ends count.
        assertThat(msgIds(query(t, 0, 10, "ASC").replace("{", "{\"startDate\":%d,\"endDate\":%d,".formatted(base + 20, base + 40))))
                .containsExactly("2c" + t, "3c" + t, "4c" + t);
    }

    private List<String> msgIds(String query) {
        return post("/immsg/getimmsg", query).getJSONArray("data").stream().map(m -> ((JSONObject) m).getString("msgId"))
                .collect(Collectors.toList());
    }

    /**
     * msgType "1" with businessCode wlmz asks for single messages; the lone opening brace is what
     * the replace calls rely on.
     */
    private static String query(String treatmentId, int page, int pageSize, String sortOrder) {
        return "{\"appointmentId\":[\"%s\"],\"businessCode\":\"wlmz\",\"page\":%d,\"pageSize\":%d,\"sortOrder\":\"%s\",\"msgType\":\"1\"}"
                .formatted(treatmentId, page, pageSize, sortOrder);
    }

    /** An after-send callback of a C2C message carrying the client's custom element (UserAction 2000). */
    private JSONObject callbackC2c(String fromUser, String toUser, String treatmentId, String type, String clientMsgId, long time) {
        // Double escaping puts this JSON inside the Data string of the JSON body; the client msg
        // id also names the attache url.
        String data = "{\\\"UserAction\\\":2000,\\\"businessCode\\\":\\\"wlmz\\\",\\\"appointmentId\\\":\\\"%s\\\",\\\"msgType\\\":\\\"%s\\\","
                + "\\\"attacheUrl\\\":\\\"http://files/%s\\\",\\\"msgId\\\":\\\"%s\\\"}";
        // MsgSeq 77 and the emoji text are fixed; the text element comes before the custom
        // element.
        return post(RECEIVE.formatted("C2C.CallbackAfterSendMsg", "Web"), ("{\"From_Account\":\"%s\",\"To_Account\":\"%s\",\"MsgSeq\":77,"
                + "\"MsgTime\":%d,\"MsgBody\":[{\"MsgType\":\"TIMTextElem\",\"MsgContent\":{\"Text\":\"hi 😀 text\"}},"
                + "{\"MsgType\":\"TIMCustomElem\",\"MsgContent\":{\"Data\":\"" + data + "\"}}]}")
                .formatted(sdk(fromUser), sdk(toUser), time, treatmentId, type, clientMsgId, clientMsgId));
    }

    /** An after-send callback of a group voice message (UserAction 2050). */
    private void callbackGroup(String fromUser, String treatmentId, String clientMsgId, long time) {
        // Carries duration 7 and type SOUND under business ptlt.
        String data = "{\\\"UserAction\\\":2050,\\\"businessCode\\\":\\\"ptlt\\\",\\\"appointmentId\\\":\\\"%s\\\",\\\"msgType\\\":\\\"SOUND\\\","
                + "\\\"attacheUrl\\\":\\\"http://files/%s\\\",\\\"duration\\\":7,\\\"msgId\\\":\\\"%s\\\"}";
        // The body's GroupId is x, yet the stored row is found under the group's real id.
        post(RECEIVE.formatted("Group.CallbackAfterSendMsg", "Android"), ("{\"GroupId\":\"x\",\"From_Account\":\"%s\",\"MsgSeq\":9,"
                + "\"MsgTime\":%d,\"MsgBody\":[{\"MsgType\":\"TIMCustomElem\",\"MsgContent\":{\"Data\":\"" + data + "\"}}]}")
                .formatted(sdk(fromUser), time, treatmentId, clientMsgId, clientMsgId));
    }

    /** A single session of a doctor d<t> and a patient p<t> (path: /imapi/saveimsession or /imapi/saveNewImsession). */
    private void session(String path, String t) {
        // A t ending in j is the jskf twin, so its users are those of t without the j.
        String user = t.endsWith("j") ? t.substring(0, t.length() - 1) : t;
        assertThat(post(path, ("{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"memberList\":["
                + "{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"d%s\",\"doctorId\":\"1\",\"patientId\":\"0\"},"
                + "{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"p%s\",\"doctorId\":\"0\",\"patientId\":\"1\"}]}").formatted(t, user, user))
                .getString("code")).isEqualTo("0");
    }

    private static String userMsg(String message, String fromApp, String fromUser, String toApp, String toUser) {
        // message goes in unescaped, so callers pass text already escaped for JSON, as the
        // custom-element test does.
        return "{\"actionType\":\"user\",\"message\":\"%s\",\"fromAccount\":{\"appCode\":\"%s\",\"userId\":\"%s\"},"
                .formatted(message, fromApp, fromUser) + "\"toAccount\":{\"appCode\":\"%s\",\"userId\":\"%s\"}}".formatted(toApp, toUser);
    }

    private String sdk(String userId) {
        // Returns null when no account has the user id, where queryForObject would throw.
        return jdbc.queryForList("SELECT sdk_account FROM im_account WHERE user_id = ?", String.class, userId).stream()
                .findFirst().orElse(null);
    }

    private String accountId(String userId) {
        // queryForObject throws unless exactly one account has the user id.
        return jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, userId);
    }

    private List<Map<String, Object>> rows(String sql, Object... args) {
        return jdbc.queryForList(sql, args);
    }

    private static Map<String, Object> map(String k1, Object v1, String k2, Object v2) {
        // HashMap, unlike Map.of, accepts the null receiver expected for the to-all notice.
        Map<String, Object> m = new java.util.HashMap<>();
        m.put(k1, v1);
        m.put(k2, v2);
        return m;
    }

    private static List<JSONObject> c2c(Predicate<JSONObject> filter) {
        return objects(StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONArray("c2c_msgs"), filter);
    }

    private static JSONObject onlyC2c(Predicate<JSONObject> filter) {
        List<JSONObject> found = c2c(filter);
        // Fails the test unless exactly one recorded message matches.
        assertThat(found).hasSize(1);
        return found.get(0);
    }

    private static List<JSONObject> objects(JSONArray array, Predicate<JSONObject> filter) {
        return array.stream().map(JSONObject.class::cast).filter(filter).collect(Collectors.toList());
    }

    private static void sleep() {
        try {
            // Interruption ends the pause early but restores the interrupt flag.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Sends the string as a JSON body and parses the reply as a JSONObject.
     */
    private JSONObject post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(json, headers), String.class));
    }
}
