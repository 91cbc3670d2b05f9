/*
 * Integration tests for the account endpoints: batch lookup of accounts and sigs, storing visit
 * data over HTTP and over RabbitMQ, the login query, clearing temporary accounts, and the contents
 * of a generated UserSig. Each test makes fresh user ids with uniq so rows from other tests never
 * match. Requests go through post as raw JSON, and results are checked both in the reply and
 * directly in the database through jdbc. The login helper wraps the login query and is how most
 * tests create an account and its sig.
 */
package com.lordeza.im.account;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.IntegrationTest;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.util.Base64;
import java.util.Map;
import java.util.zip.Inflater;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/** Jobs 7-10: account lists, business data, the login query and temporary accounts; the sig rules. */
class AccountJobsTest extends IntegrationTest {

    /**
     * Used only to publish a message to the topic exchange, the way an outside sender would.
     */
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Test
    void sdkAccountListAnswersAccountsWithSigsPerApplication() {
        String user = uniq("u");
        JSONObject login = login(user, "EHOS_DOCTOR");

        // Two users under one app code plus an unknown app code: a known user gets its account and
        // sig, an unknown user gets empty strings, and the unknown app keeps its key with a null
        // value.
        JSONObject data = post("/imapi/query/sdkaccount/list",
                "{\"EHOS_DOCTOR\":[\"%s\",\"%s\"],\"NO_SUCH_APP\":[\"%s\"]}".formatted(user, user + "x", user)).getJSONObject("data");

        assertThat(data.getJSONArray("EHOS_DOCTOR").getJSONObject(0)).containsEntry("userId", user)
                .containsEntry("sdkAccount", login.getString("sdkAccount")).containsEntry("sig", login.getString("sig"));
        assertThat(data.getJSONArray("EHOS_DOCTOR").getJSONObject(1)).containsEntry("userId", user + "x")
                .containsEntry("sdkAccount", "").containsEntry("sig", "");
        assertThat(data).containsKey("NO_SUCH_APP");
        assertThat(data.get("NO_SUCH_APP")).isNull();
    }

    @Test
    void syncBusiDataStoresOneRowPerUserBusinessAndTreatment() {
        String user = uniq("u");
        String json = "{\"userId\":\"%s\",\"busiCode\":\"wlmz\",\"treatmentId\":\"t1\",\"admStartDate\":\"%s\",\"admEndDate\":\"%s\"}";

        assertThat(post("/imapi/syncbusidata", json.formatted(user, "2026-01-01", "2026-01-02")).getString("code")).isEqualTo("0");
        // A second sync for the same user, business and treatment replaces the first row's dates
        // instead of adding a row, which containsExactly below proves.
        post("/imapi/syncbusidata", json.formatted(user, "2026-02-01", "2026-02-03"));

        assertThat(jdbc.queryForList("SELECT busi_code, appointment_id, adm_start_date, adm_end_date FROM im_busi_data "
                + "WHERE user_id = ?", user)).containsExactly(Map.of("busi_code", "wlmz", "appointment_id", "t1",
                "adm_start_date", "2026-02-01", "adm_end_date", "2026-02-03"));
        // Without treatmentId and the two dates the reply is code -1 naming each missing field.
        JSONObject missing = post("/imapi/syncbusidata", "{\"userId\":\"%s\",\"busiCode\":\"wlmz\"}".formatted(user));
        assertThat(missing.getString("code")).isEqualTo("-1");
        assertThat(missing.getString("msg")).contains("treatmentId", "admStartDate", "admEndDate");
    }

    @Test
    void businessApplyMessageOnTheBrokerStoresTheBusiData() throws InterruptedException {
        String user = uniq("u");
        // Sent with routing key im.msg.busiapplymsg; the program's listener stores it
        // asynchronously, so the test must poll.
        rabbitTemplate.convertAndSend("ehos-im-topic", "im.msg.busiapplymsg", ("{\"userId\":\"%s\",\"busiCode\":\"zxzx\","
                + "\"treatmentId\":\"t9\",\"admStartDate\":\"2026-03-01\",\"admEndDate\":\"2026-03-02\"}").formatted(user));

        // Polls up to 100 times, 200 ms apart (about 20 s), until the row appears; the assertion
        // after it fails if it never does.
        for (int i = 0; i < 100 && count("SELECT COUNT(*) FROM im_busi_data WHERE user_id = ?", user) == 0; i++) {
            Thread.sleep(200);
        }
        assertThat(jdbc.queryForMap("SELECT busi_code, appointment_id FROM im_busi_data WHERE user_id = ?", user))
                .containsEntry("busi_code", "zxzx").containsEntry("appointment_id", "t9");
    }

    @Test
    void queryUserLoginSaysLoginOnlyWithBusiDataCoveringTodayAndGivesAccountAndSig() {
        String user = uniq("u");
        // Start and end dates are both today, so the visit covers the current date.
        String today = LocalDate.now().toString();
        post("/imapi/syncbusidata", ("{\"userId\":\"%s\",\"busiCode\":\"wlmz\",\"treatmentId\":\"t1\",\"admStartDate\":\"%s\","
                + "\"admEndDate\":\"%s\"}").formatted(user, today, today));

        JSONObject withVisit = login(user, "EHOS_PATIENT");
        // A fresh user with no business data must get login 0.
        JSONObject withoutVisit = login(uniq("u"), "EHOS_PATIENT");

        assertThat(withVisit.getIntValue("login")).isEqualTo(1);
        assertThat(withoutVisit.getIntValue("login")).isZero();
        // The sdkAccount and sig returned must be the ones stored for app-patient.
        assertThat(jdbc.queryForMap("SELECT a.sdk_account, s.account_sig FROM im_account a JOIN im_sig s ON s.account_id = a.id "
                + "WHERE a.user_id = ? AND a.app_id = 'app-patient'", user))
                .containsEntry("sdk_account", withVisit.getString("sdkAccount")).containsEntry("account_sig", withVisit.getString("sig"));
    }

    @Test
    void clearTempAccountInfoDeletesTheAccountAndSigOfTempUsersOnly() {
        // Temporary users carry the "_temp" suffix; the second user lacks it and must survive the
        // same clear call.
        String temp = uniq("u") + "_temp";
        String kept = uniq("u");
        login(temp, "EHOS_PATIENT");
        login(kept, "EHOS_PATIENT");

        post("/imapi/clear/tempAccountInfo", "{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"%s\"}".formatted(temp));
        post("/imapi/clear/tempAccountInfo", "{\"appCode\":\"EHOS_PATIENT\",\"userId\":\"%s\"}".formatted(kept));

        assertThat(accountsWithSigs(temp)).isZero();
        // Both the sig and the account row must be gone, not only the join between them.
        assertThat(count("SELECT COUNT(*) FROM im_account WHERE user_id = ?", temp)).isZero();
        assertThat(accountsWithSigs(kept)).isEqualTo(1);
    }

    @Test
    void clearAllTempAccountInfoDeletesTempAccountsOlderThanTwoWeeks() {
        String old = uniq("u") + "_temp";
        String recent = uniq("u") + "_temp";
        // Ends in "temp" without the underscore and is aged too; it must be kept, so only a
        // literal "_temp" suffix counts as temporary.
        String oldLookalike = uniq("u") + "xtemp";
        login(old, "EHOS_PATIENT");
        login(recent, "EHOS_PATIENT");
        login(oldLookalike, "EHOS_PATIENT");
        // Backdates two accounts by 15 days, past the two-week limit; recent keeps its creation
        // time and must stay.
        jdbc.update("UPDATE im_account SET create_date_time = ? WHERE user_id IN (?, ?)",
                LocalDate.now().minusDays(15) + " 08:00:00", old, oldLookalike);
        // Read before the clear, since afterwards the account row that links to the sig is gone.
        String oldId = jdbc.queryForObject("SELECT id FROM im_account WHERE user_id = ?", String.class, old);

        assertThat(rest.getForObject("/clearAllTempAccountInfo", String.class)).startsWith("删除临时账号执行完毕:");

        assertThat(count("SELECT COUNT(*) FROM im_account WHERE user_id = ?", old)).isZero();
        assertThat(count("SELECT COUNT(*) FROM im_sig WHERE account_id = ?", oldId)).isZero();
        assertThat(accountsWithSigs(recent)).isEqualTo(1);
        assertThat(accountsWithSigs(oldLookalike)).isEqualTo(1);
    }

    @Test
    void aNewSigIsAUserSigOverTheAppKeyValidFor175DaysAndIsKeptOnLaterCalls() throws Exception {
        String user = uniq("u");
        JSONObject first = login(user, "EHOS_DOCTOR");
        // A second login returns the stored sig instead of making a new one.
        JSONObject again = login(user, "EHOS_DOCTOR");

        assertThat(again.getString("sig")).isEqualTo(first.getString("sig"));
        // close_date is today plus 175 days, matching TLS.expire of 175 * 24 * 3600 = 15,120,000
        // seconds checked below.
        assertThat(jdbc.queryForObject("SELECT s.close_date FROM im_sig s JOIN im_account a ON a.id = s.account_id "
                + "WHERE a.user_id = ?", String.class, user)).isEqualTo(LocalDate.now().plusDays(175).toString());
        JSONObject sig = decode(first.getString("sig"));
        assertThat(sig).containsEntry("TLS.ver", "2.0").containsEntry("TLS.identifier", first.getString("sdkAccount"))
                .containsEntry("TLS.sdkappid", 1400000001).containsEntry("TLS.expire", 175 * 24 * 3600);
        // The sig's creation time must be within 120 seconds of now.
        assertThat(sig.getLongValue("TLS.time")).isCloseTo(Instant.now().getEpochSecond(), org.assertj.core.data.Offset.offset(120L));
        String key = jdbc.queryForObject("SELECT app_sdk_key FROM im_application WHERE id = 'app-doctor'", String.class);
        // Rebuilds the signed text as four "name:value" lines, each ending in a newline, in this
        // order; its HMAC-SHA256 under the app's key, base64-encoded, must equal TLS.sig.
        String signed = "TLS.identifier:" + sig.getString("TLS.identifier") + "\nTLS.sdkappid:" + sig.get("TLS.sdkappid")
                + "\nTLS.time:" + sig.get("TLS.time") + "\nTLS.expire:" + sig.get("TLS.expire") + "\n";
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertThat(sig.getString("TLS.sig"))
                .isEqualTo(Base64.getEncoder().encodeToString(mac.doFinal(signed.getBytes(StandardCharsets.UTF_8))));
    }

    /** The JSON inside a tls-sig-api-v2 UserSig: base64 with * - _ for + / =, over zlib-deflated JSON. */
    private static JSONObject decode(String userSig) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(Base64.getDecoder().decode(userSig.replace('*', '+').replace('-', '/').replace('_', '=')));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        // Each inflate call fills at most 1024 bytes and returns how many; only that count is
        // written, so the last short chunk adds no padding.
        while (!inflater.finished()) {
            out.write(buf, 0, inflater.inflate(buf));
        }
        return JSON.parseObject(out.toString(StandardCharsets.UTF_8));
    }

    /**
     * Returns the data object of the login query (login flag, sdkAccount, sig); calling it also
     * creates the account and sig when absent.
     */
    private JSONObject login(String userId, String appCode) {
        return post("/imapi/queryuserlogin", "{\"userId\":\"%s\",\"appCode\":\"%s\"}".formatted(userId, appCode)).getJSONObject("data");
    }

    /**
     * Counts the user's accounts that have a sig row; in these tests 1 means one account with one
     * sig.
     */
    private int accountsWithSigs(String userId) {
        return count("SELECT COUNT(*) FROM im_account a JOIN im_sig s ON s.account_id = a.id WHERE a.user_id = ?", userId);
    }

    /**
     * COUNT(*) always yields exactly one row, so queryForObject does not fail on an empty result.
     */
    private int count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Integer.class, args);
    }

    /**
     * The body is a raw String, which RestTemplate would send as text/plain, so the JSON type is
     * set explicitly.
     */
    private JSONObject post(String path, String json) {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return JSON.parseObject(rest.postForObject(path, new HttpEntity<>(json, headers), String.class));
    }
}
