/*
 * Checks the XXL-JOB handlers and scheduled tasks end to end. Most tests first insert their rows
 * directly with JdbcTemplate and then fire a handler through trigger. That helper sends an XXL-RPC
 * run request to the executor port and polls the StandIn state for the callback carrying the same
 * log id. The tests then inspect the tables, Redis, or the business requests the StandIn server
 * recorded. One test checks the handler registry, the executor's registration and the cron
 * expressions of the @Scheduled methods. The helpers account, sig and mixedFlow insert rows under
 * fresh ids, and await polls any probe for up to 20 s.
 */
package com.lordeza.im.task;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.support.IntegrationTest;
import com.lordeza.im.support.StandIn;
import com.tls.tls_sigature.tls_sigature;
import com.xxl.job.core.biz.ExecutorBiz;
import com.xxl.job.core.biz.model.ReturnT;
import com.xxl.job.core.biz.model.TriggerParam;
import com.xxl.job.core.enums.ExecutorBlockStrategyEnum;
import com.xxl.job.core.executor.XxlJobExecutor;
import com.xxl.job.core.glue.GlueTypeEnum;
import com.xxl.rpc.remoting.invoker.call.CallType;
import com.xxl.rpc.remoting.invoker.reference.XxlRpcReferenceBean;
import com.xxl.rpc.remoting.invoker.route.LoadBalance;
import com.xxl.rpc.remoting.net.impl.netty_http.client.NettyHttpClient;
import com.xxl.rpc.serialize.impl.HessianSerializer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.scheduling.config.CronTask;
import org.springframework.scheduling.config.ScheduledTaskHolder;
import org.springframework.scheduling.support.ScheduledMethodRunnable;

/**
 * The XXL-JOB handlers of task/, each triggered by name the way the XXL-JOB admin does it: an RPC
 * to the executor's port (config/XxlJobConfig), the result coming back as the executor's callback
 * to the admin (the stand-in keeps it under xxl.callbacks); and the @Scheduled tasks.
 */
class JobHandlersTest extends IntegrationTest {
    /**
     * The format used to write the create_date_time columns.
     */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * Seeded from the clock so that log ids from this JVM differ from those of earlier runs, whose
     * callbacks a StandIn server left running may still hold. Each trigger takes the next value,
     * so its callback can be matched uniquely.
     */
    private static final AtomicLong LOG_IDS = new AtomicLong(System.currentTimeMillis());

    /**
     * The RPC call goes to this port and must carry this token, so both are read from the
     * executor's own configuration.
     */
    @Value("${xxl.job.executor.port}")
    private int executorPort;
    @Value("${xxl.job.accessToken}")
    private String accessToken;
    @Autowired
    private ScheduledTaskHolder scheduledTaskHolder;
    @Autowired
    private IMBusiPushService busiPushService;
    @Autowired
    private StringRedisTemplate redis;

    @Test
    void executorRegistersTheHandlersAndTheScheduledTasksHaveTheirCrons() {
        assertThat(XxlJobExecutor.loadJobHandler("clearAccountInfoHandler")).isInstanceOf(ClearAccountInfoHandler.class);
        assertThat(XxlJobExecutor.loadJobHandler("uploadAudioMsgToBusiHandler")).isInstanceOf(UploadAudioMsgToBusiHandler.class);
        assertThat(XxlJobExecutor.loadJobHandler("refreshSigTask")).isInstanceOf(RefreshSigTask.class);
        assertThat(XxlJobExecutor.loadJobHandler("updateTencentSigHandler")).isInstanceOf(UpdateTencentSigHandler.class);
        assertThat(XxlJobExecutor.loadJobHandler("iMTimerPushMsgToBusiHandler")).isInstanceOf(iMTimerPushMsgToBusiHandler.class);
        assertThat(XxlJobExecutor.loadJobHandler("clearSingleRelationInfoHandler")).isInstanceOf(ClearSingleRelationInfoHandler.class);
        JSONObject registered = await(() -> StandIn.state().getJSONObject("xxl").getJSONObject("registry")
                .getJSONObject("127.0.0.1:" + executorPort));
        assertThat(registered.getString("app")).isEqualTo("im-executor");

        // Keeps only cron tasks and maps each declaring class to its trimmed expression.
        // Collectors.toMap throws if one class declares two cron methods.
        Map<Class<?>, String> crons = scheduledTaskHolder.getScheduledTasks().stream()
                .filter(t -> t.getTask() instanceof CronTask)
                .collect(Collectors.toMap(t -> ((ScheduledMethodRunnable) t.getTask().getRunnable()).getMethod().getDeclaringClass(),
                        t -> ((CronTask) t.getTask()).getExpression().trim()));
        assertThat(crons).containsEntry(UpdateTencentUserSigTask.class, "0 0 1,6 * * ?")
                .containsEntry(TestTask.class, "0 0/5 * * * ?");
    }

    @Test
    void updateTencentSigHandlerRenewsTheSigsClosingBeforeTomorrowFor145Days() {
        // The first sig closes today and the second tomorrow. Only the one closing before tomorrow
        // must be renewed.
        String due = sig(account("app-doctor", uniq("u"), 0), "old-sig", LocalDate.now().toString());
        String notDue = sig(account("app-doctor", uniq("u"), 0), "old-sig", LocalDate.now().plusDays(1).toString());

        // Each test triggers under its own job id.
        JSONObject result = trigger(9101, "updateTencentSigHandler", "");

        assertThat(result.getIntValue("code")).isEqualTo(200);
        assertThat(result.getString("msg")).startsWith("执行完毕:");
        Map<String, Object> renewed = jdbc.queryForMap("SELECT * FROM im_sig WHERE id = ?", due);
        // The renewed sig closes 145 days from today, is marked update_user "update-task", and
        // gets a new non-blank value.
        assertThat(renewed.get("close_date")).isEqualTo(LocalDate.now().plusDays(145).toString());
        assertThat(renewed.get("update_user")).isEqualTo("update-task");
        assertThat((String) renewed.get("account_sig")).isNotEqualTo("old-sig").isNotBlank();
        // The sig that is not yet due keeps its old value and a null update_user.
        assertThat(jdbc.queryForMap("SELECT account_sig, close_date, update_user FROM im_sig WHERE id = ?", notDue))
                .containsEntry("account_sig", "old-sig").containsEntry("update_user", null);
    }

    @Test
    void refreshSigTaskSignsDueSigsWithTheApplicationsEcdsaKeyAndSkipsAnApplicationWithoutKey() throws Exception {
        // A fresh EC key pair is made per run. The private key reaches the application as PEM in a
        // system property and is cleared in the finally block so later tests do not see it.
        KeyPair key = KeyPairGenerator.getInstance("EC").genKeyPair();
        String otherApp = uniq("app");
        // A second application with sdk id 1400000099 gets no private-key property, so its due sig
        // must be skipped.
        jdbc.update("INSERT INTO im_application (id, app_code, app_sdk_id, app_sdk_key, sys_admin) VALUES (?, ?, '1400000099', 'k', 'administrator')",
                otherApp, otherApp);
        String user = uniq("u");
        // The due sig closed yesterday, notDue closes tomorrow, and noKey closes today but belongs
        // to the keyless application.
        String due = sig(account("app-doctor", user, 0), "old-sig", LocalDate.now().minusDays(1).toString());
        String notDue = sig(account("app-doctor", uniq("u"), 0), "old-sig", LocalDate.now().plusDays(1).toString());
        String noKey = sig(account(otherApp, uniq("u"), 0), "old-sig", LocalDate.now().toString());
        System.setProperty("tencent.sig.private-key.1400000001", pem("PRIVATE KEY", key.getPrivate().getEncoded()));
        try {
            assertThat(trigger(9102, "refreshSigTask", "").getIntValue("code")).isEqualTo(200);
        } finally {
            System.clearProperty("tencent.sig.private-key.1400000001");
        }

        Map<String, Object> refreshed = jdbc.queryForMap("SELECT account_sig, close_date FROM im_sig WHERE id = ?", due);
        // Checks the new sig against the public key for application 1400000001 and identifier user
        // + "*EHOS_DOCTOR", which is the sdk account the account helper gives every row.
        tls_sigature.CheckTLSSignatureResult check = tls_sigature.CheckTLSSignatureEx((String) refreshed.get("account_sig"),
                1400000001L, user + "*EHOS_DOCTOR", pem("PUBLIC KEY", key.getPublic().getEncoded()));
        assertThat(check.verifyResult).as(check.errMessage).isTrue();
        // This job re-signs the sig but keeps its close date, unlike the update handler.
        assertThat(refreshed.get("close_date")).isEqualTo(LocalDate.now().minusDays(1).toString());
        assertThat(jdbc.queryForObject("SELECT account_sig FROM im_sig WHERE id = ?", String.class, notDue)).isEqualTo("old-sig");
        assertThat(jdbc.queryForObject("SELECT account_sig FROM im_sig WHERE id = ?", String.class, noKey)).isEqualTo("old-sig");
    }

    @Test
    void clearAccountInfoHandlerDeletesTempAccountsOlderThan14DaysWithTheirSigs() {
        // Only an account older than 14 days whose user id ends in "_temp" is deleted, together
        // with its sig. The 13-day "_temp" account and the 15-day "xtemp" account stay.
        String oldTemp = account("app-patient", uniq("u") + "_temp", 15);
        String oldTempSig = sig(oldTemp, "s", LocalDate.now().plusDays(100).toString());
        String youngTemp = account("app-patient", uniq("u") + "_temp", 13);
        String youngTempSig = sig(youngTemp, "s", LocalDate.now().plusDays(100).toString());
        String oldNotTemp = account("app-patient", uniq("u") + "xtemp", 15);

        JSONObject result = trigger(9103, "clearAccountInfoHandler", "");

        assertThat(result.getIntValue("code")).isEqualTo(200);
        assertThat(result.getString("msg")).startsWith("删除临时账号执行完毕:");
        assertThat(count("im_account", oldTemp) + count("im_sig", oldTempSig)).isZero();
        // A sum of 3 means each of the three kept rows is still there.
        assertThat(count("im_account", youngTemp) + count("im_sig", youngTempSig) + count("im_account", oldNotTemp)).isEqualTo(3);
        // nothing left to clear: the REST twin of the job answers with a count of 0
        assertThat(rest.getForObject("/clearAllTempAccountInfo", String.class)).isEqualTo("删除临时账号执行完毕:0");
    }

    @Test
    void clearSingleRelationInfoHandlerDeletesTheJskfRowsOfTheDayOneWeekAgo() {
        // Rows are created at noon 7, 6 and 8 days ago. Only the day exactly one week back is
        // cleared.
        String lastWeek = LocalDate.now().minusDays(7) + " 12:00:00";
        String sixDays = LocalDate.now().minusDays(6) + " 12:00:00";
        String eightDays = LocalDate.now().minusDays(8) + " 12:00:00";
        String session = uniq("s");
        // The same id is used for the session, member, message and relation rows, so count can
        // look each of them up by id.
        jdbc.update("INSERT INTO im_session_jskf (id, create_date_time, treatment_id) VALUES (?, ?, ?)", session, lastWeek, session);
        jdbc.update("INSERT INTO im_member_jskf (id, create_date_time, session_id, account_id) VALUES (?, ?, ?, 'a')", session, lastWeek, session);
        jdbc.update("INSERT INTO im_message_jskf (id, create_date_time, session_id) VALUES (?, ?, ?)", session, lastWeek, session);
        jdbc.update("INSERT INTO im_single_msg_relation_jskf (id, create_date_time, single_msg_id) VALUES (?, ?, ?)", session, lastWeek, session);
        String newer = uniq("s");
        String older = uniq("s");
        jdbc.update("INSERT INTO im_session_jskf (id, create_date_time) VALUES (?, ?), (?, ?)", newer, sixDays, older, eightDays);

        JSONObject result = trigger(9104, "clearSingleRelationInfoHandler", "");

        assertThat(result.getIntValue("code")).isEqualTo(200);
        // The deletion may finish after the callback arrives. The probe returns null while any row
        // remains, which keeps await polling.
        await(() -> count("im_session_jskf", session) + count("im_member_jskf", session) + count("im_message_jskf", session)
                + count("im_single_msg_relation_jskf", session) == 0 ? true : null);
        // The rows from 6 and 8 days ago must both survive.
        assertThat(count("im_session_jskf", newer) + count("im_session_jskf", older)).isEqualTo(2);
    }

    @Test
    void timerPushHandlerSendsThe10And120MinuteNoReplyRemindersOfTheRecordedSessions() {
        String node = uniq("n");
        String late = uniq("t");
        String recent = uniq("t");
        // Both sessions sit under one business node. The reminder URL is built from that node, so
        // only this test's pushes match the path filter below.
        jdbc.update("INSERT INTO im_session (id, treatment_id, business_code, business_node_code) VALUES (?, ?, 'zxzx', ?), (?, ?, 'zxzx', ?)",
                uniq("s"), late, node, uniq("s"), recent, node);
        // Times are passed to sessionRecorder in epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        // the patient wrote 121 minutes ago, another patient a minute ago; no doctor answered
        busiPushService.sessionRecorder(uniq("p") + "*EHOS_PATIENT", uniq("d") + "*EHOS_DOCTOR", "zxzx", late, now - 121 * 60);
        // The recorder shows up in Redis asynchronously, so the test waits for it before going on.
        await(() -> recorder(late));
        busiPushService.sessionRecorder(uniq("p") + "*EHOS_PATIENT", uniq("d") + "*EHOS_DOCTOR", "zxzx", recent, now - 60);
        await(() -> recorder(recent));

        // Two passes are run. The late session must get reminder type 1 on the first pass and type
        // 2 on the second, and the one-minute-old session none at all.
        assertThat(trigger(9105, "iMTimerPushMsgToBusiHandler", "").getIntValue("code")).isEqualTo(200);
        assertThat(trigger(9105, "iMTimerPushMsgToBusiHandler", "").getIntValue("code")).isEqualTo(200);

        // Keeps, in recorded order, the bodies of the requests sent to this node's
        // doctorNoResponse path.
        List<JSONObject> pushes = StandIn.state().getJSONArray("biz_requests").toJavaList(JSONObject.class).stream()
                .filter(r -> r.getString("path").equals("/byh/" + node + "/netinquiry/inform/doctorNoResponse"))
                .map(r -> r.getJSONObject("body")).collect(Collectors.toList());
        assertThat(pushes).extracting(b -> b.getString("admId") + ":" + b.getString("type"))
                .containsExactly(late + ":1", late + ":2");
        // After both pushes the late recorder's interval is 110, while the recent one stays at 0.
        assertThat(recorder(late).getIntValue("toDoctorPushInterval")).isEqualTo(110);
        assertThat(recorder(recent).getIntValue("toDoctorPushInterval")).isZero();
    }

    @Test
    void uploadAudioHandlerPushesEachPendingAudioFileOncePerStream() {
        // the pass walks every pending audio row of the database: only this test's rows stay pending
        jdbc.update("UPDATE im_mixted_flow SET callBackBusiness = '2' WHERE product_type = '1' AND callBackBusiness = '0'");
        String busiCode = uniq("bc");
        String node = uniq("n");
        String session = uniq("s");
        jdbc.update("INSERT INTO im_session (id, treatment_id, business_code, business_node_code) VALUES (?, ?, ?, ?)",
                session, uniq("t"), busiCode, node);
        // The push config for this busiCode points at the StandIn /biz prefix, so the notification
        // arrives at /biz/<node>/audio/notify.
        jdbc.update("INSERT INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type) "
                + "VALUES ('transcode_to_mp4', ?, ?, '/audio/notify', 'post', 0, 'http')", busiCode, StandIn.URL + "/biz");
        // On stream st1 one file was pushed before and one is pending. On st2 one audio file is
        // pending and one video file (product_type 0) is present. The pending st2 audio file must
        // be pushed and set to 1, the pending st1 file set to 2 because its stream was already
        // pushed, and the video row left at 0.
        String pushedBefore = mixedFlow(session, "st1", "1", "1");
        String sameStream = mixedFlow(session, "st1", "1", "0");
        String pending = mixedFlow(session, "st2", "1", "0");
        String video = mixedFlow(session, "st2", "0", "0");
        // Only the pending st2 audio file gets a media_process row.
        jdbc.update("INSERT INTO media_process (file_id, type, video_url, start_time, end_time) VALUES (?, 1, 'http://v/a.aac', 100, 200)",
                pending);

        JSONObject result = trigger(9106, "uploadAudioMsgToBusiHandler", "");

        assertThat(result.getIntValue("code")).isEqualTo(200);
        assertThat(result.getString("msg")).isEqualTo("语音录播推送成功");
        JSONObject push = await(() -> StandIn.state().getJSONArray("biz_requests").toJavaList(JSONObject.class).stream()
                .filter(r -> r.getString("path").equals("/biz/" + node + "/audio/notify")).findFirst().orElse(null));
        assertThat(push.getJSONObject("body")).containsEntry("fileId", pending).containsEntry("sessionId", session)
                .containsEntry("isMix", "mixed").containsEntry("pushType", "transcode_to_mp4");
        // Maps file_id to callBackBusiness so each of the four rows can be checked by its file id.
        assertThat(jdbc.queryForList("SELECT file_id, callBackBusiness FROM im_mixted_flow WHERE session_id = ?", session)
                .stream().collect(Collectors.toMap(r -> r.get("file_id"), r -> r.get("callBackBusiness"))))
                .containsEntry(pushedBefore, "1").containsEntry(sameStream, "2").containsEntry(pending, "1").containsEntry(video, "0");
    }

    /** Triggers a handler by name as the XXL-JOB admin does and returns the result the executor calls back with. */
    private JSONObject trigger(int jobId, String handler, String param) {
        // The callback is matched by this log id, which is unique to this call.
        long logId = LOG_IDS.incrementAndGet();
        TriggerParam trigger = new TriggerParam();
        trigger.setJobId(jobId);
        trigger.setExecutorHandler(handler);
        trigger.setExecutorParams(param);
        // Serial execution and the BEAN glue type make the executor run the handler bean
        // registered under the given name.
        trigger.setExecutorBlockStrategy(ExecutorBlockStrategyEnum.SERIAL_EXECUTION.name());
        trigger.setGlueType(GlueTypeEnum.BEAN.name());
        trigger.setLogId(logId);
        trigger.setLogDateTime(System.currentTimeMillis());
        try {
            // Builds a synchronous XXL-RPC proxy for ExecutorBiz at the executor's address with
            // its token and a 3000 ms timeout.
            XxlRpcReferenceBean reference = new XxlRpcReferenceBean();
            reference.setClient(NettyHttpClient.class);
            reference.setSerializer(HessianSerializer.class);
            reference.setCallType(CallType.SYNC);
            reference.setLoadBalance(LoadBalance.ROUND);
            reference.setIface(ExecutorBiz.class);
            reference.setTimeout(3000);
            reference.setAddress("127.0.0.1:" + executorPort);
            reference.setAccessToken(accessToken);
            // run only reports that the trigger was accepted. The handler's own result arrives
            // later as a callback.
            ReturnT<String> accepted = ((ExecutorBiz) reference.getObject()).run(trigger);
            assertThat(accepted.getCode()).as(accepted.getMsg()).isEqualTo(ReturnT.SUCCESS_CODE);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Polls the callbacks the StandIn server recorded until one carries this log id, and
        // returns its executeResult.
        return await(() -> {
            JSONArray callbacks = StandIn.state().getJSONObject("xxl").getJSONArray("callbacks");
            return callbacks.toJavaList(JSONObject.class).stream().filter(c -> c.getLongValue("logId") == logId)
                    .map(c -> c.getJSONObject("executeResult")).findFirst().orElse(null);
        });
    }

    private String account(String appId, String userId, int ageDays) {
        String id = uniq("a");
        // The sdk_account is always userId + "*EHOS_DOCTOR", whatever appId is given.
        // create_date_time is set ageDays back from now.
        jdbc.update("INSERT INTO im_account (id, app_id, user_id, sdk_account, create_date_time) VALUES (?, ?, ?, ?, ?)",
                id, appId, userId, userId + "*EHOS_DOCTOR", LocalDateTime.now().minusDays(ageDays).format(DATE_TIME));
        return id;
    }

    private String sig(String accountId, String sig, String closeDate) {
        String id = uniq("g");
        jdbc.update("INSERT INTO im_sig (id, account_id, account_sig, close_date) VALUES (?, ?, ?, ?)", id, accountId, sig, closeDate);
        return id;
    }

    private String mixedFlow(String session, String stream, String productType, String callBackBusiness) {
        String fileId = uniq("f");
        // Returns the file id rather than the row id, because the assertions key on file_id.
        jdbc.update("INSERT INTO im_mixted_flow (id, create_date_time, session_id, stream_id, file_id, product_type, callBackBusiness) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)", uniq("m"), LocalDateTime.now().format(DATE_TIME), session, stream, fileId,
                productType, callBackBusiness);
        return fileId;
    }

    private int count(String table, String id) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM " + table + " WHERE id = ?", Integer.class, id);
    }

    /** The session recorder of a treatment id, from the buckets the circularPush timer names. */
    private JSONObject recorder(String treatmentId) {
        // Collects the distinct timerName values from the circularPush list and reads each bucket
        // list it names. It returns the first recorder whose treatmentId matches, or null so that
        // await keeps polling.
        return redis.opsForList().range("circularPush", 0, -1).stream()
                .map(t -> JSON.parseObject(t).getString("timerName")).filter(Objects::nonNull).distinct()
                .flatMap(bucket -> redis.opsForList().range(bucket, 0, -1).stream()).map(JSON::parseObject)
                .filter(r -> treatmentId.equals(r.getString("treatmentId"))).findFirst().orElse(null);
    }

    private static String pem(String type, byte[] der) {
        // MIME Base64 with 64-character lines separated by \n, wrapped in BEGIN/END lines of the
        // given type.
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** Polls for up to 20 s until the supplier gives a value. */
    private static <T> T await(Supplier<T> probe) {
        // Sets a deadline of 20 s from now.
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            T value = probe.get();
            // Returns as soon as a value appears. Past the deadline it asserts non-null, which
            // fails the test, and otherwise it sleeps 200 ms and tries again.
            if (value != null || System.currentTimeMillis() > end) {
                assertThat(value).as("awaited value").isNotNull();
                return value;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
