/*
 * Calls the /test endpoints of TestController and checks what each one leaves behind: saved c2c
 * and group rows, offline reminders sent to the business system, and the no-reply recorders in
 * Redis. Each test builds its own session and sdk accounts with MqTest helpers. It sets a Redis
 * offline marker where a reminder is expected, then checks the rows right after the call and waits
 * for the requests StandIn records.
 */
package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** TestController (/test/...): the callback and push entry points of the test environment. */
class TestControllerTest extends MqTest {

    @Test
    void c2cCallbackIsSavedAndRemindsTheOfflinePatient() {
        String treatmentId = uniq("t");
        String node = uniq("N28");
        String sessionId = session("mqtest", treatmentId, node);
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String patient = account("app-patient", "EHOS_PATIENT");
        // The offline marker in Redis is what makes the patient count as offline, so the reminder
        // is expected.
        redisUtil.set(patient + "_OFFLINE", "OFFLINE");
        String clientMsgId = uniq("m");

        rest.postForEntity("/test/save/c2c/callback", json(callback(doctor, patient, "mqtest", treatmentId, clientMsgId)), String.class);

        // Checked right after the call with no await, so the row must already exist when the
        // endpoint returns.
        assertThat(jdbc.queryForMap("SELECT * FROM im_message WHERE client_msg_id = ?", clientMsgId))
                .containsEntry("session_id", sessionId).containsEntry("message", "hello");
        // The reminder may arrive later than the save, so this one is awaited.
        JSONObject reminder = awaitBizRequest("/" + node + "/mqtest/offline");
        assertThat(reminder.getJSONObject("body")).containsEntry("treatmentId", treatmentId).containsEntry("pushType", "wx_offline_3_min");
    }

    @Test
    void groupCallbackIsSaved() {
        String treatmentId = uniq("t");
        String sessionId = session("ychz", treatmentId, uniq("N28"));
        String clientMsgId = uniq("g");

        rest.postForEntity("/test/save/group/callback",
                json(callback(account("app-doctor", "EHOS_DOCTOR"), null, "ychz", treatmentId, clientMsgId)), String.class);

        assertThat(jdbc.queryForMap("SELECT * FROM im_group_msg WHERE client_msg_id = ?", clientMsgId))
                .containsEntry("session_id", sessionId).containsEntry("msg_content", "hello");
    }

    @Test
    void groupTextCallbackWithoutTextElementIsSavedAndOneWithoutUserActionIsSkipped() {
        String treatmentId = uniq("t");
        session("ychz", treatmentId, uniq("N28"));
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String noText = uniq("g");
        JSONObject textless = callback(doctor, null, "ychz", treatmentId, noText);
        // Removes the TIMTextElem at index 0, which leaves only the custom element.
        textless.getJSONArray("MsgBody").remove(0);
        String noAction = uniq("g");
        JSONObject actionless = callback(doctor, null, "ychz", treatmentId, noAction);
        // Index 1 is still the custom element in this body; its Data is a JSON string, so it is
        // parsed, changed and written back.
        JSONObject custom = actionless.getJSONArray("MsgBody").getJSONObject(1).getJSONObject("MsgContent");
        JSONObject ext = JSON.parseObject(custom.getString("Data"));
        ext.remove("UserAction");
        custom.put("Data", ext.toJSONString());

        // an answered error body would be the global exception handler's
        assertThat(rest.postForEntity("/test/save/group/callback", json(textless), String.class).getBody()).isNull();
        assertThat(rest.postForEntity("/test/save/group/callback", json(actionless), String.class).getBody()).isNull();

        // The textless message is still saved as TIMTextElem, with null content.
        assertThat(jdbc.queryForMap("SELECT msg_content, msg_type FROM im_group_msg WHERE client_msg_id = ?", noText))
                .containsEntry("msg_type", "TIMTextElem").containsEntry("msg_content", null);
        // The message without UserAction is skipped and leaves no row.
        assertThat(count("SELECT COUNT(*) FROM im_group_msg WHERE client_msg_id = ?", noAction)).isZero();
    }

    @Test
    void pushOfflineMsgRemindsTheOfflineZxzxPatientThroughTheByhSystem() {
        String treatmentId = uniq("t");
        String node = uniq("N28");
        session("zxzx", treatmentId, node);
        String patient = account("app-patient", "EHOS_PATIENT");
        // The offline marker again; for zxzx the reminder is expected to take the byh GET path
        // below.
        redisUtil.set(patient + "_OFFLINE", "OFFLINE");

        // The {a} and {t} placeholders are filled from the trailing arguments in order.
        assertThat(rest.postForObject("/test/pushOfflineMsg?toAccount={a}&businessCode=zxzx&treatmentId={t}", null, Boolean.class,
                patient, treatmentId)).isTrue();

        JSONObject reminder = awaitBizRequest("/byh/" + node + "/netinquiry/inform/seekMedicalAdvice");
        assertThat(reminder.getString("method")).isEqualTo("GET");
        assertThat(reminder.getJSONObject("query")).containsEntry("admissionId", treatmentId).containsEntry("type", "0")
                .containsEntry("templateCode", "treatment_notify");
    }

    @Test
    void msgAndCircularPushRecordTheConversationForTheNoReplyTimer() {
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String patient = account("app-patient", "EHOS_PATIENT");
        String viaMsg = uniq("t");
        String viaCircular = uniq("t");
        // In seconds, the unit the last-message times are compared with below.
        long now = System.currentTimeMillis() / 1000;

        // /test/msg goes from doctor to patient and is expected to set doctorToPatientLastMsgTime.
        assertThat(rest.postForObject("/test/msg?fromAccount={f}&toAccount={p}&businessCode=mqtest&treatmentId={t}&msgTime={m}",
                null, Boolean.class, doctor, patient, viaMsg, now)).isTrue();
        // /test/circularPush goes the other way and is expected to set patientToDoctorLastMsgTime.
        assertThat(rest.postForObject("/test/circularPush?fromAccount={f}&toAccount={d}&businessCode=mqtest&treatmentId={t}&msgTime={m}",
                null, Boolean.class, patient, doctor, viaCircular, now)).isTrue();

        // Recorders are read from whichever Redis minute buckets the timer list names, so their
        // arrival is awaited.
        await("both conversations recorded", () -> recorder(viaMsg) != null && recorder(viaCircular) != null);
        assertThat(recorder(viaMsg)).containsEntry("doctor", doctor).containsEntry("patient", patient);
        assertThat(recorder(viaMsg).getLongValue("doctorToPatientLastMsgTime")).isEqualTo(now);
        assertThat(recorder(viaCircular)).containsEntry("doctor", doctor).containsEntry("patient", patient);
        assertThat(recorder(viaCircular).getLongValue("patientToDoctorLastMsgTime")).isEqualTo(now);
        // the patient is online: no offline reminder
        assertThat(redisUtil.hasKey("OFFLINE_MSG" + patient)).isFalse();
    }

    /**
     * Sends the JSON string with a JSON content type so the endpoint reads it as the request body.
     */
    private static HttpEntity<String> json(JSONObject body) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return new HttpEntity<>(body.toJSONString(), headers);
    }
}
