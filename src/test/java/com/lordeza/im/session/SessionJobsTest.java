/*
 * Exercises the single-session side of the running application end to end and checks what each
 * call leaves behind. Each test sends JSON through the HTTP endpoints, publishes a message to
 * RabbitMQ, or calls the session, account and sig services directly. It then reads the stored rows
 * with JdbcTemplate: im_session and im_member for plain sessions, im_session_jskf and
 * im_member_jskf for jskf ones, and the im_account and im_sig rows beneath them. It also checks
 * Redis keys and the accounts the StandIn server recorded as imported. Every test builds its own
 * treatment id with uniq, because all tests share one context and one database. The private
 * helpers at the end build the two-member request body, post it, and read back room numbers, sdk
 * accounts and row counts.
 */
package com.lordeza.im.session;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.pojo.bo.IMSaveSessionBO;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImSessionJskfEntity;
import com.lordeza.im.pojo.entity.ImSigEntity;
import com.lordeza.im.service.IMAccountService;
import com.lordeza.im.service.IMSessionService;
import com.lordeza.im.service.IMSigService;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Jobs 1-6: single sessions (plain and jskf), their members, accounts and online states. */
class SessionJobsTest extends IntegrationTest {

    /**
     * Publishes straight to the broker, so the message-driven save can be checked without going
     * through HTTP.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    /**
     * Used to inspect the per-account lock keys, the offline keys and the room-number counters the
     * application keeps in Redis.
     */
    @Autowired
    private StringRedisTemplate redis;

    /**
     * These services are called directly from the concurrency test, which bypasses the HTTP layer.
     */
    @Autowired
    private IMSessionService sessionService;

    @Autowired
    private IMAccountService accountService;

    @Autowired
    private IMSigService sigService;

    @Test
    void saveImSessionStoresSessionMembersAccountsSigsAndImportsTheAccounts() {
        String t = uniq("t");
        JSONObject reply = post("/imapi/saveimsession", sessionJson(t, "d" + t, "p" + t));

        // A code of "0" means the save succeeded, and data then carries the sessionId and roomNum
        // that must match the stored row.
        assertThat(reply.getString("code")).isEqualTo("0");
        // The business code and create user come from sessionJson (wlmz, c1), but type "1" is not
        // in the request, so the server must set it on this path.
        Map<String, Object> session = jdbc.queryForMap("SELECT * FROM im_session WHERE treatment_id = ?", t);
        assertThat(session).containsEntry("id", reply.getJSONObject("data").getString("sessionId"))
                .containsEntry("room_num", reply.getJSONObject("data").getLong("roomNum"))
                .containsEntry("business_code", "wlmz").containsEntry("type", "1").containsEntry("create_user", "c1");
        // Joins member to account to sig so that each member yields one row with its sdk account,
        // app id and sig close date. Sorting by doctor_id DESC puts the doctor ("1") before the
        // patient ("0").
        List<Map<String, Object>> members = jdbc.queryForList("SELECT m.doctor_id, m.patient_id, m.mix_flow_type, "
                + "a.sdk_account, a.app_id, s.close_date FROM im_member m JOIN im_account a ON a.id = m.account_id "
                + "JOIN im_sig s ON s.account_id = a.id WHERE m.session_id = ? ORDER BY m.doctor_id DESC", session.get("id"));
        assertThat(members).hasSize(2);
        assertThat(members.get(0)).containsEntry("doctor_id", "1").containsEntry("app_id", "app-doctor");
        assertThat(members.get(1)).containsEntry("patient_id", "1").containsEntry("mix_flow_type", "master");
        // The doctor's sdk account is a run of digits followed by "*EHOS_DOCTOR", the app code of
        // that member.
        assertThat((String) members.get(0).get("sdk_account")).matches("\\d+\\*EHOS_DOCTOR");
        // The sig close date is stored as a yyyy-MM-dd string 175 days after today, the format
        // LocalDate.toString produces.
        assertThat(members.get(1).get("close_date")).isEqualTo(LocalDate.now().plusDays(175).toString());
        // Both sdk accounts must appear among the accounts the StandIn server holds for
        // application 1400000001, which shows the save also imported them remotely.
        assertThat(importedAccounts()).containsKeys((String) members.get(0).get("sdk_account"),
                (String) members.get(1).get("sdk_account"));
    }

    @Test
    void singleSessionMessageOnTheBrokerSavesTheSession() throws InterruptedException {
        String t = uniq("t");
        // The message body is the same JSON the HTTP endpoint takes. It goes to the
        // "ehos-im-topic" exchange with the single-session routing key.
        rabbitTemplate.convertAndSend("ehos-im-topic", "im.msg.single.session.msg", sessionJson(t, "d" + t, "p" + t));

        // The consumer runs asynchronously, so this polls for up to 100 × 200 ms = 20 s until both
        // member rows exist. The assertion below then also requires business_code wlmz.
        for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM im_member m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ?", t) < 2; i++) {
            Thread.sleep(200);
        }
        assertThat(count("SELECT COUNT(*) FROM im_member m JOIN im_session s ON s.id = m.session_id "
                + "WHERE s.treatment_id = ? AND s.business_code = 'wlmz'", t)).isEqualTo(2);
    }

    @Test
    void saveNewImsessionStoresTheJskfSessionWithNewAccountsAndSigs() {
        String t = uniq("t");
        // This endpoint writes the jskf tables instead of im_session and im_member.
        JSONObject reply = post("/imapi/saveNewImsession", sessionJson(t, "d" + t, "p" + t));

        assertThat(reply.getString("code")).isEqualTo("0");
        Map<String, Object> session = jdbc.queryForMap("SELECT * FROM im_session_jskf WHERE treatment_id = ?", t);
        assertThat(session).containsEntry("id", reply.getJSONObject("data").getString("sessionId"))
                .containsEntry("room_num", reply.getJSONObject("data").getLong("roomNum")).containsEntry("type", "1");
        List<Map<String, Object>> members = jdbc.queryForList("SELECT a.id, a.sdk_account, s.close_date, s.account_sig "
                + "FROM im_member_jskf m JOIN im_account a ON a.id = m.account_id JOIN im_sig s ON s.account_id = a.id "
                + "WHERE m.session_id = ?", session.get("id"));
        // Each of the two members must have a sig that is set and that closes 175 days from today.
        assertThat(members).hasSize(2).allSatisfy(m -> {
            assertThat(m.get("close_date")).isEqualTo(LocalDate.now().plusDays(175).toString());
            assertThat(m.get("account_sig")).isNotNull();
            // the save's lock on the account is released, not left until its lease runs out
            assertThat(redis.hasKey("im_create_sign:accountId:" + m.get("id"))).isFalse();
        });
        assertThat(importedAccounts()).containsKeys((String) members.get(0).get("sdk_account"),
                (String) members.get(1).get("sdk_account"));
        // A jskf save must leave no plain session row for the same treatment id.
        assertThat(count("SELECT COUNT(*) FROM im_session WHERE treatment_id = ?", t)).isZero();
    }

    @Test
    void batchGetSessionAnswersJskfAndPlainSessionsWithMembersAndSigs() {
        String t = uniq("t");
        // Both sessions use the same doctor user d<t> but different patients (p<t> and q<t>). The
        // jskf one is stored under treatment id t + "j".
        post("/imapi/saveimsession", sessionJson(t, "d" + t, "p" + t));
        post("/imapi/saveNewImsession", sessionJson(t + "j", "d" + t, "q" + t));

        // Three treatment ids are asked for, but t + "x" has no session, so only two entries come
        // back. The assertions rely on the plain session coming first and the jskf session second.
        JSONArray data = post("/imapi/batchgetsession",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":[\"%s\",\"%sj\",\"%sx\"]}".formatted(t, t, t)).getJSONArray("data");

        assertThat(data).hasSize(2);
        JSONObject plain = data.getJSONObject(0);
        assertThat(plain.getString("treatmentId")).isEqualTo(t);
        assertThat(plain.getLong("roomNum")).isEqualTo(roomOf("im_session", t));
        JSONObject patient = member(plain, "p" + t);
        assertThat(patient.getString("appCode")).isEqualTo("EHOS_PATIENT");
        assertThat(patient.getString("flowType")).isEqualTo("master");
        // The sig in the answer must equal the account_sig stored in im_sig for that member's sdk
        // account.
        assertThat(patient.getString("sig")).isEqualTo(jdbc.queryForObject("SELECT s.account_sig FROM im_sig s "
                + "JOIN im_account a ON a.id = s.account_id WHERE a.sdk_account = ?", String.class, patient.getString("sdkAccount")));
        JSONObject jskf = data.getJSONObject(1);
        assertThat(jskf.getLong("roomNum")).isEqualTo(roomOf("im_session_jskf", t + "j"));
        assertThat(member(jskf, "q" + t).getString("sdkAccount")).endsWith("*EHOS_PATIENT");
        // The doctor reuses one im_account across the plain and the jskf session, so both answers
        // give the same sdk account.
        assertThat(member(jskf, "d" + t).getString("sdkAccount")).isEqualTo(member(plain, "d" + t).getString("sdkAccount"));
    }

    @Test
    void targetSdkAccountIsFoundByAppCodeOrUserIdInCurrentAndHistorySessions() {
        String t = uniq("t");
        post("/imapi/saveimsession", sessionJson(t, "d" + t, "p" + t));
        String doctorAccount = sdkAccount("d" + t);

        // With only an appCode, the lookup finds the session member of that app. Adding a userId
        // picks that user's account instead.
        JSONObject byApp = post("/imapi/gettargetsdkaccount",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"appCode\":\"EHOS_PATIENT\"}".formatted(t)).getJSONObject("data");
        JSONObject byUser = post("/imapi/gettargetsdkaccount",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"d%s\"}".formatted(t, t))
                .getJSONObject("data");

        // The room number is compared as an int, because fastjson keeps a small parsed number as
        // an Integer.
        assertThat(byApp).containsEntry("userId", "p" + t).containsEntry("sdkAccount", sdkAccount("p" + t))
                .containsEntry("appCode", "EHOS_PATIENT").containsEntry("roomNum", roomOf("im_session", t).intValue());
        assertThat(byUser).containsEntry("userId", "d" + t).containsEntry("sdkAccount", doctorAccount);

        // history rows are written outside the program (archived jskf sessions)
        String h = uniq("h");
        // History rows are inserted by hand with room 4242 under treatment id t + "h". The member
        // row then links the doctor's existing account through INSERT … SELECT.
        jdbc.update("INSERT INTO im_session_jskf_history (id, treatment_id, business_code, room_num, type) "
                + "VALUES (?, ?, 'wlmz', 4242, '1')", h, t + "h");
        jdbc.update("INSERT INTO im_member_jskf_history (id, session_id, account_id) SELECT ?, ?, id FROM im_account "
                + "WHERE sdk_account = ?", uniq("m"), h, doctorAccount);
        JSONObject history = post("/imapi/getHistoryTargetSdkAccount",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":\"%sh\",\"appCode\":\"EHOS_DOCTOR\"}".formatted(t)).getJSONObject("data");
        // The history endpoint must find the doctor's account through the history tables, together
        // with their room number.
        assertThat(history).containsEntry("sdkAccount", doctorAccount).containsEntry("roomNum", 4242);
    }

    @Test
    void targetSdkAccountOfAnUnknownSessionOrWithoutBusiCodeIsAnError() {
        // An unknown treatment id answers code 1110004. A request without busiCode is rejected
        // with -1 and a message naming the field.
        JSONObject missing = post("/imapi/gettargetsdkaccount",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"appCode\":\"EHOS_PATIENT\"}".formatted(uniq("t")));
        JSONObject noBusiCode = post("/imapi/gettargetsdkaccount", "{\"treatmentId\":\"x\"}");

        assertThat(missing.getString("code")).isEqualTo("1110004");
        assertThat(noBusiCode.getString("code")).isEqualTo("-1");
        assertThat(noBusiCode.getString("msg")).contains("busiCode");
        // The history lookup also answers 1110004 for a treatment id it does not know.
        JSONObject unknownHistory = post("/imapi/getHistoryTargetSdkAccount",
                "{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"appCode\":\"EHOS_DOCTOR\"}".formatted(uniq("t")));
        assertThat(unknownHistory.getString("code")).isEqualTo("1110004");
    }

    @Test
    void batchGetStatusAnswersTheLineStatusOfEachAppsUsers() {
        String t = uniq("t");
        post("/imapi/saveimsession", sessionJson(t, "d" + t, "p" + t));
        // Only the doctor is set online (line_status 1). The patient keeps the default, which the
        // answer must report as 0.
        jdbc.update("UPDATE im_account SET line_status = 1 WHERE user_id = ?", "d" + t);

        // Three groups are sent: the known doctor, an unknown app, and the patient together with
        // an unknown user "nobody". The unknown app's group is left out of the answer, giving size
        // 2, and "nobody" is dropped from the patient group, giving size 1.
        JSONArray data = post("/imapi/batchgetstatus", ("{\"data\":[{\"appCode\":\"EHOS_DOCTOR\",\"userId\":[\"d%s\"]},"
                + "{\"appCode\":\"NO_SUCH_APP\",\"userId\":[\"x\"]},"
                + "{\"appCode\":\"EHOS_PATIENT\",\"userId\":[\"p%s\",\"nobody\"]}]}").formatted(t, t)).getJSONArray("data");

        assertThat(data).hasSize(2);
        assertThat(data.getJSONObject(0).getString("appCode")).isEqualTo("EHOS_DOCTOR");
        assertThat(data.getJSONObject(0).getJSONArray("data").getJSONObject(0))
                .containsEntry("userId", "d" + t).containsEntry("lineStatus", 1).containsEntry("sdkAccount", sdkAccount("d" + t));
        assertThat(data.getJSONObject(1).getJSONArray("data")).hasSize(1);
        assertThat(data.getJSONObject(1).getJSONArray("data").getJSONObject(0)).containsEntry("lineStatus", 0);
    }

    @Test
    void onlineStatusIsRecordedAndAMiniProgramGoingOfflineStartsTheThreeMinuteWindow() {
        // The sdk account is never saved as an im_account, so a status update does not require an
        // existing account.
        String patient = uniq("9") + "*EHOS_PATIENT";
        String offline = "{\"sdkAccount\":\"%s\",\"optPlatform\":\"WX_H5\",\"onlineStatus\":\"OFFLINE\",\"reason\":\"close\","
                + "\"sdkAppid\":\"1400000001\"}";

        // An OFFLINE update from WX_H5 stores an im_online_status row. It also sets the flag key
        // <account>_OFFLINE and the key OFFLINE_MSG<account>, whose TTL of at most 180 s is the
        // three-minute window.
        assertThat(post("/imapi/update/online/status", offline.formatted(patient)).getString("code")).isEqualTo("0");
        assertThat(jdbc.queryForMap("SELECT * FROM im_online_status WHERE sdk_account = ?", patient))
                .containsEntry("opt_platform", "WX_H5").containsEntry("online_status", "OFFLINE").containsEntry("reason", "close");
        assertThat(redis.opsForValue().get(patient + "_OFFLINE")).isEqualTo("OFFLINE");
        assertThat(redis.opsForValue().get("OFFLINE_MSG" + patient)).isEqualTo(patient);
        assertThat(redis.getExpire("OFFLINE_MSG" + patient)).isBetween(1L, 180L);

        // The replace runs on the template before formatting, so only the onlineStatus value
        // changes. Going ONLINE updates the same row and removes both Redis keys.
        post("/imapi/update/online/status", offline.replace("OFFLINE", "ONLINE").formatted(patient));
        assertThat(jdbc.queryForObject("SELECT online_status FROM im_online_status WHERE sdk_account = ?", String.class,
                patient)).isEqualTo("ONLINE");
        assertThat(redis.hasKey(patient + "_OFFLINE")).isFalse();
        assertThat(redis.hasKey("OFFLINE_MSG" + patient)).isFalse();

        // A status update without sdkAccount is refused with -1 and a message naming that field.
        JSONObject missing = post("/imapi/update/online/status", "{\"optPlatform\":\"WEB\",\"onlineStatus\":\"LOGIN\"}");
        assertThat(missing.getString("code")).isEqualTo("-1");
        assertThat(missing.getString("msg")).contains("sdkAccount");
    }

    @Test
    void roomNumbersFollowTheRedisCounterAndRestartFromTheLargestRoomWhenItIsGone() {
        // Puts the counter 100 above both the largest stored room and the current counter value,
        // so no existing room can collide. For example, with a max room of 500 and a counter of
        // 620, the counter becomes 720 and the next save gets 721.
        long counter = Math.max(maxRoom("im_session"), Long.parseLong(redis.opsForValue().get("im_create_max_session") == null
                ? "0" : redis.opsForValue().get("im_create_max_session"))) + 100;
        redis.opsForValue().set("im_create_max_session", String.valueOf(counter));
        String t = uniq("t");
        assertThat(room("/imapi/saveimsession", t)).isEqualTo(counter + 1);

        // With the counter key gone, the next room is derived from the largest room in im_session,
        // which is now counter + 1. That gives counter + 2, and the key is written back with that
        // value.
        redis.delete("im_create_max_session");
        assertThat(room("/imapi/saveimsession", t + "b")).isEqualTo(counter + 2);
        assertThat(redis.opsForValue().get("im_create_max_session")).isEqualTo(String.valueOf(counter + 2));
        assertThat(room("/imapi/saveimsession", t + "c")).isEqualTo(counter + 3);

        // The check on the jskf room runs after the save, so it only shows that the new room is
        // now the largest in im_session_jskf. The following save then continues from the rewritten
        // counter.
        redis.delete("im_create_max_jskf_session");
        long jskf = room("/imapi/saveNewImsession", t);
        assertThat(jskf).isEqualTo(maxRoom("im_session_jskf"));
        assertThat(room("/imapi/saveNewImsession", t + "b")).isEqualTo(jskf + 1);
        assertThat(redis.opsForValue().get("im_create_max_jskf_session")).isEqualTo(String.valueOf(jskf + 1));
    }

    @Test
    void savingTheSameTreatmentAgainKeepsItsRoomAndReplacesTheMembers() {
        String t = uniq("t");
        JSONObject first = post("/imapi/saveimsession", sessionJson(t, "d" + t, "p" + t)).getJSONObject("data");
        // Saving the same treatment again with patient n<t> instead of p<t> keeps the sessionId
        // and the room. The member rows are left holding only d<t> and n<t>.
        JSONObject again = post("/imapi/saveimsession", sessionJson(t, "d" + t, "n" + t)).getJSONObject("data");

        assertThat(again.getString("sessionId")).isEqualTo(first.getString("sessionId"));
        assertThat(again.getLong("roomNum")).isEqualTo(first.getLong("roomNum"));
        assertThat(jdbc.queryForList("SELECT a.user_id FROM im_member m JOIN im_account a ON a.id = m.account_id "
                + "WHERE m.session_id = ?", String.class, first.getString("sessionId"))).containsExactlyInAnyOrder("d" + t, "n" + t);
    }

    @Test
    void concurrentSavesOfOneSessionAccountOrSigAllGetTheOneStoredRow() throws Exception {
        String t = uniq("t");
        IMSaveSessionBO group = new IMSaveSessionBO("ptlt", t, "c1", "2");
        // Four threads released together all save the same group, and each must get back the id of
        // the single stored row.
        List<String> plain = parallel(4, i -> sessionService.findMaxRoomNumAndSave(group).getId());
        List<String> jskf = parallel(4, i -> {
            ImSessionJskfEntity session = new ImSessionJskfEntity();
            session.setBusiCode("wlmz");
            session.setTreatmentId(t);
            // Each thread passes a different room number, yet all four must end up with one shared
            // session id.
            session.setRoomNum((long) i);
            sessionService.saveJskfMaxRoomNumAndSave(session);
            return session.getId();
        });
        // The four accounts differ only in sdk account. Every call must still return the id of the
        // one im_account row stored for user d<t>.
        List<String> accounts = parallel(4, i -> {
            ImAccountEntity account = new ImAccountEntity();
            account.setAppId("app-doctor");
            account.setUserId("d" + t);
            account.setSdkAccount(i + t + "*EHOS_DOCTOR");
            return accountService.saveAccount(account).getId();
        });
        // Four concurrent sigs for one account must leave exactly one im_sig row.
        parallel(4, i -> {
            ImSigEntity sig = new ImSigEntity();
            sig.setAccountId(accounts.get(0));
            sig.setAccountSig("sig" + i);
            sig.setCloseDate(LocalDate.now().plusDays(175).toString());
            sigService.saveSigInfo(sig);
            return sig;
        });

        // queryForObject also fails when more than one row matches, so these checks would catch
        // duplicate rows as well as mismatched ids.
        assertThat(plain).containsOnly(jdbc.queryForObject("SELECT id FROM im_session WHERE treatment_id = ?", String.class, t));
        assertThat(jskf).containsOnly(jdbc.queryForObject("SELECT id FROM im_session_jskf WHERE treatment_id = ?", String.class, t));
        assertThat(accounts).containsOnly(jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, "d" + t));
        assertThat(count("SELECT COUNT(*) FROM im_sig WHERE account_id = ?", accounts.get(0))).isEqualTo(1);
    }

    @Test
    void aSessionWithoutTreatmentIdIsRefused() {
        // A plain save without treatmentId is refused with -1. A jskf save without memberList gets
        // a message naming memberList.
        JSONObject reply = post("/imapi/saveimsession", "{\"busiCode\":\"wlmz\",\"memberList\":[]}");
        assertThat(reply.getString("code")).isEqualTo("-1");
        assertThat(reply.getString("msg")).contains("treatmentId");
        assertThat(post("/imapi/saveNewImsession", "{\"busiCode\":\"wlmz\",\"treatmentId\":\"x\"}").getString("msg"))
                .contains("memberList");
    }

    /**
     * Posts the standard two-member session for the given treatment id and returns its room.
     * getLongValue gives 0 if roomNum is absent.
     */
    private long room(String path, String treatmentId) {
        return post(path, sessionJson(treatmentId, "d" + treatmentId, "p" + treatmentId)).getJSONObject("data").getLongValue("roomNum");
    }

    /**
     * MAX over an empty table yields null, which is mapped to 0 here.
     */
    private long maxRoom(String table) {
        Long max = jdbc.queryForObject("SELECT MAX(room_num) FROM " + table, Long.class);
        return max == null ? 0 : max;
    }

    /**
     * Returns a boxed Long so it can be compared with JSONObject.getLong values and can also be
     * turned into an int.
     */
    private Long roomOf(String table, String treatmentId) {
        return jdbc.queryForObject("SELECT room_num FROM " + table + " WHERE treatment_id = ?", Long.class, treatmentId);
    }

    private String sdkAccount(String userId) {
        return jdbc.queryForObject("SELECT sdk_account FROM im_account WHERE user_id = ?", String.class, userId);
    }

    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * Finds the member in memberList whose userId matches. orElseThrow makes the test fail with
     * NoSuchElementException when there is no such member.
     */
    private static JSONObject member(JSONObject session, String userId) {
        return session.getJSONArray("memberList").stream().map(JSONObject.class::cast)
                .filter(m -> userId.equals(m.getString("userId"))).findFirst().orElseThrow();
    }

    /**
     * Reads the accounts the StandIn server recorded under application 1400000001. The tests look
     * entries up by sdk account.
     */
    private static JSONObject importedAccounts() {
        return StandIn.state().getJSONObject("im").getJSONObject("1400000001").getJSONObject("accounts");
    }

    /**
     * The doctor is sent with doctorId 1 and patientId 0, and the patient the other way round with
     * flowType master. The assertions above depend on these values.
     */
    private static String sessionJson(String treatmentId, String doctor, String patient) {
        return ("{\"busiCode\":\"wlmz\",\"treatmentId\":\"%s\",\"createUser\":\"c1\",\"memberList\":["
                + "{\"appCode\":\"EHOS_DOCTOR\",\"userId\":\"%s\",\"doctorId\":\"1\",\"patientId\":\"0\"},"
                + "{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"%s\",\"doctorId\":\"0\",\"patientId\":\"1\",\"flowType\":\"master\"}]}")
                .formatted(treatmentId, doctor, patient);
    }

    /**
     * Returns the parsed body whatever the reply code is, so each test checks "code" itself.
     */
    private JSONObject post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(json, headers), String.class));
    }
}
