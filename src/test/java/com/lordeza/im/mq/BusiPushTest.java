/*
 * Integration tests that drive the business-push service directly and check what reaches Redis,
 * RabbitMQ, the push-log table and a recording stub of the business system's HTTP endpoints. Each
 * test first builds fresh sessions and accounts under ids made unique by uniq. Because of those
 * ids, requests recorded by bizRequests or awaitBizRequest can be filtered by node code without
 * picking up traffic from other tests. An account is made offline by writing its "_OFFLINE" key in
 * Redis.
 */
package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.enums.AppCodeEnum;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.enums.PushBusiMsgTypeEnum;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.service.IMBusiPushService;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.beans.factory.annotation.Autowired;

/** IMBusiPushServiceImpl: offline reminders, pushToBusiness, the no-reply timer and the media pushes. */
class BusiPushTest extends MqTest {

    /**
     * Called directly by every test, so the assertions cover the service logic rather than any
     * message listener in front of it.
     */
    @Autowired
    private IMBusiPushService busiPushService;

    @Test
    void offlineReminderGoesOutOncePerThreeMinutesAndOnlyToOfflinePatientsWithThePushOn() {
        String treatmentId = uniq("t");
        String node = uniq("N29");
        session("mqtest", treatmentId, node);
        // The patient is marked offline before the first push because only offline patients should
        // be reminded.
        String patient = offline(account("app-patient", "EHOS_PATIENT"));

        busiPushService.pushOfflineMsgV2(patient, "mqtest", treatmentId);
        // The second call comes right after the first and must be suppressed, so exactly one
        // request is expected.
        busiPushService.pushOfflineMsgV2(patient, "mqtest", treatmentId);

        List<JSONObject> sent = bizRequests("/" + node + "/mqtest/offline");
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).getJSONObject("body")).containsEntry("treatmentId", treatmentId)
                .containsEntry("pushType", "wx_offline_3_min").containsEntry("pushTo", "EHOS_PATIENT");
        // The first send leaves this marker under OFFLINE_MSG plus the account, and the marker is
        // what stops the repeat inside the three-minute window.
        assertThat(redisUtil.get("OFFLINE_MSG" + patient)).isEqualTo(patient + "**NoFirst");

        String doctor = offline(account("app-doctor", "EHOS_DOCTOR"));
        String online = account("app-patient", "EHOS_PATIENT");
        // Offline, but its session is under the "mqoff" business code, whose path must stay empty
        // below; the test name ties that code to the push being switched off.
        String switchedOff = offline(account("app-patient", "EHOS_PATIENT"));
        String offTreatment = uniq("t");
        session("mqoff", offTreatment, node + "off");
        busiPushService.pushOfflineMsgV2(doctor, "mqtest", treatmentId);
        busiPushService.pushOfflineMsgV2(online, "mqtest", treatmentId);
        busiPushService.pushOfflineMsgV2(switchedOff, "mqoff", offTreatment);
        // The count stays at 1 because neither the doctor nor the online patient adds a request.
        assertThat(bizRequests("/" + node + "/mqtest/offline")).hasSize(1);
        assertThat(bizRequests("/" + node + "off/")).isEmpty();
    }

    @Test
    void pushToBusinessCallsTheZxzxSystemOrTheConfiguredAddressAndReportsTheAnswer() {
        String node = uniq("N30");
        String zxzx = uniq("t");
        session("zxzx", zxzx, node);
        String configured = uniq("t");
        session("mqtest", configured, node);
        String failing = uniq("t");
        session("mqfail", failing, node);

        // The "zxzx" code is sent to a fixed netinquiry path instead of a configured address, as
        // the next assertions show.
        assertThat(busiPushService.pushToBusiness(AppCodeEnum.EHOS_DOCTOR, PushBusiMsgTypeEnum.OFFLINE_MSG, "zxzx", zxzx,
                BusiPushTypeEnum.PUSH_INTERVAL_10_MIN_VAL)).isTrue();
        JSONObject doctorNotice = bizRequests("/byh/" + node + "/netinquiry/inform/doctorNoResponse").get(0);
        assertThat(doctorNotice.getString("method")).isEqualTo("POST");
        // That path receives a POST whose body carries the treatment id as admId and type "1".
        assertThat(doctorNotice.getJSONObject("body")).containsEntry("admId", zxzx).containsEntry("type", "1");

        assertThat(busiPushService.pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, "mqtest", configured,
                BusiPushTypeEnum.MSG_INTERVAL_10_MIN)).isTrue();
        // The "mqtest" code goes to its configured address as a GET, with the fields in the query
        // string rather than a body.
        JSONObject get = bizRequests("/biz/" + node + "/mqtest/interval10").get(0);
        assertThat(get.getString("method")).isEqualTo("GET");
        assertThat(get.getJSONObject("query")).containsEntry("treatmentId", configured)
                .containsEntry("pushType", "msg_interval_10_min").containsEntry("pushTo", "EHOS_PATIENT");

        // An "mqfail" session makes pushToBusiness report false instead of throwing.
        assertThat(busiPushService.pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, "mqfail", failing,
                BusiPushTypeEnum.MSG_INTERVAL_10_MIN)).isFalse();
        // No session exists for this treatment id, so there is nothing to push to and the result
        // is false.
        assertThat(busiPushService.pushToBusiness(AppCodeEnum.EHOS_PATIENT, PushBusiMsgTypeEnum.OFFLINE_MSG, "mqtest", uniq("none"),
                BusiPushTypeEnum.MSG_INTERVAL_10_MIN)).isFalse();
    }

    @Test
    void circularPushRemindsAPatientLeftTenMinutesWithoutReplyOnce() {
        String treatmentId = uniq("t");
        String node = uniq("N31");
        session("mqtest", treatmentId, node);
        // The timestamp is in epoch seconds: 660 s is 11 minutes, which puts the conversation past
        // the 10-minute no-reply threshold.
        long elevenMinutesAgo = System.currentTimeMillis() / 1000 - 660;
        busiPushService.sessionRecorder(account("app-doctor", "EHOS_DOCTOR"), account("app-patient", "EHOS_PATIENT"),
                "mqtest", treatmentId, elevenMinutesAgo);
        // The recorder row appears only after a delay, so the test polls for it before running the
        // timer.
        await("the conversation recorded", () -> recorder(treatmentId) != null);

        busiPushService.circularPush();
        // The second run must find the conversation already reminded and send nothing more.
        busiPushService.circularPush();

        List<JSONObject> sent = bizRequests("/" + node + "/mqtest/interval10");
        assertThat(sent).hasSize(1);
        assertThat(sent.get(0).getJSONObject("query")).containsEntry("treatmentId", treatmentId).containsEntry("pushTo", "EHOS_PATIENT");
        // After the reminder the stored interval is 10, which is what keeps the second run from
        // repeating it.
        assertThat(recorder(treatmentId).getIntValue("toPatientPushInterval")).isEqualTo(10);
    }

    @Test
    void conversationsRecordedInParallelAreEachKeptOnce() throws Exception {
        String doctor = account("app-doctor", "EHOS_DOCTOR");
        String patient = account("app-patient", "EHOS_PATIENT");
        // Twelve conversations are recorded concurrently for the same doctor and patient, each
        // with its own treatment id.
        List<String> treatments = parallel(12, i -> {
            String treatmentId = uniq("t");
            busiPushService.sessionRecorder(doctor, patient, "mqtest", treatmentId, System.currentTimeMillis() / 1000);
            return treatmentId;
        });

        await("all conversations recorded", () -> treatments.stream().allMatch(t -> recorder(t) != null));
        // The extra pause gives late duplicate writes time to show up before counting.
        Thread.sleep(500);
        // Filtering to this test's ids ignores recorders left by other tests. containsExactly then
        // fails on a duplicate as well as on a missing entry.
        List<String> recorded = recorders().map(r -> r.getString("treatmentId")).filter(treatments::contains)
                .collect(Collectors.toList());
        assertThat(recorded).containsExactlyInAnyOrderElementsOf(treatments);
    }

    @Test
    void mediaPushGoesOutOnTheConfiguredExchangeOrThroughQueueAToTheBusinessSystem() {
        RabbitAdmin admin = new RabbitAdmin(rabbitTemplate.getConnectionFactory());
        // not auto-deleted: it is read twice
        Queue listenQueue = new Queue(uniq("busi-push-listen"), false, true, false);
        admin.declareQueue(listenQueue);
        // Binding to amq.topic with this routing key captures what the "mqtestmq" code publishes,
        // as the push-log assertion below confirms.
        admin.declareBinding(new Binding(listenQueue.getName(), Binding.DestinationType.QUEUE, "amq.topic",
                "mqtest.media.transcode", null));
        try {
            String node = uniq("N32");
            String mqFile = media("mqtestmq", node, false);
            String httpFile = media("mqtest", node, false);

            // Waits up to 20 seconds; null means nothing was published on the exchange.
            Message onExchange = rabbitTemplate.receive(listenQueue.getName(), 20_000);
            assertThat(onExchange).isNotNull();
            assertThat(JSON.parseObject(new String(onExchange.getBody()))).containsEntry("fileId", mqFile)
                    .containsEntry("pushType", "transcode_to_mp4");
            String mixedFile = media("mqtestmq", node, true);
            Message mixed = rabbitTemplate.receive(listenQueue.getName(), 20_000);
            assertThat(JSON.parseObject(new String(mixed.getBody()))).containsEntry("fileId", mixedFile).containsEntry("isMix", "mixed");
            // For MQ pushes the log's url column holds the exchange and routing key instead of an
            // address, and exactly one row must match the file id.
            await("the mq push log", () -> count("SELECT COUNT(*) FROM im_busi_push_log WHERE url = ? AND request_params LIKE ?",
                    "推送方式:mq,Exchange:amq.topic, RouteKey:mqtest.media.transcode", "%" + mqFile + "%") == 1);

            // The "mqtest" code has no exchange configured, so its media push arrives over HTTP.
            JSONObject http = awaitBizRequest("/" + node + "/mqtest/transcode");
            assertThat(http.getJSONObject("body")).containsEntry("fileId", httpFile).containsEntry("pushType", "transcode_to_mp4");
            // Matches the logged response by "ok" to show the business system's answer was stored
            // with the request.
            await("the http push log", () -> count("SELECT COUNT(*) FROM im_busi_push_log WHERE url LIKE ?"
                    + " AND request_params LIKE ? AND response_result LIKE '%ok%'", "%/" + node + "/mqtest/transcode", "%" + httpFile + "%") == 1);
        } finally {
            // Removed explicitly because the queue was declared without auto-delete.
            admin.deleteQueue(listenQueue.getName());
        }
    }

    /** A recorded mixed-flow file of a new session, pushed to the business system as transcoded (as a mixed video when mixed). */
    private String media(String busiCode, String nodeCode, boolean mixed) {
        // The mixed-flow row links the file id to a newly created session, which lets the service
        // find the business code and node from the file alone.
        String fileId = uniq("f");
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type) VALUES (?, ?, ?, '0')",
                uniq("mf"), session(busiCode, uniq("t"), nodeCode), fileId);
        ImMediaProcessEntity media = new ImMediaProcessEntity();
        media.setFileId(fileId);
        media.setVideoUrl("http://127.0.0.1/" + fileId + ".mp4");
        // The mixed flag picks the newer push method and passes true, which makes the message
        // carry isMix "mixed".
        if (mixed) {
            busiPushService.mediaProcessPushToBusinessNew(media, BusiPushTypeEnum.MEDIA_TRANSCODE, true);
        } else {
            busiPushService.mediaProcessPushToBusiness(media, BusiPushTypeEnum.MEDIA_TRANSCODE);
        }
        return fileId;
    }

    private String offline(String sdkAccount) {
        // Only this Redis flag marks the account offline; accounts without it are treated as
        // online.
        redisUtil.set(sdkAccount + "_OFFLINE", "OFFLINE");
        return sdkAccount;
    }
}
