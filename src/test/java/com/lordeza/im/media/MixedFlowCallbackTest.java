/*
 * Feeds recording callbacks for a mixed stream into the service by REST, MQ and the test entry,
 * then checks the im_mixted_flow and media_process rows and the business pushes that follow. A
 * zxzx session's mix row is filled by an hls recording. An aac recording gets its own row and is
 * pushed only when no video of the session lies inside its window, and repeats are dropped. Other
 * business codes keep only the media record of an aac, and a stream with no mix here is forwarded
 * whole.
 */
package com.lordeza.im.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;

/**
 * Job 23: the live service's recording callbacks (POST /immsg/receivemixflowmsg, MQ im.msg.mixted.flow.video.end,
 * POST /test/save/media/callback) reach endMixedFlow2Business; aac recordings go on through the delayed audio
 * queue (job 24, DelayedAudioProcessReceiver), hls recordings are pushed to the business at once.
 */
class MixedFlowCallbackTest extends MediaTestSupport {

    /**
     * Base time for the recordings; every start and end below is an offset from it.
     */
    private static final long T0 = 1_780_000_000L;

    /**
     * A zxzx session with a random seven-digit room number, plus the empty mix row that a callback
     * for this stream will match.
     */
    private String zxzxMix(String stream, String node) {
        String sessionId = session("zxzx", uniq("t"), ThreadLocalRandom.current().nextLong(1_000_000, 9_000_000), node);
        mixRow(sessionId, stream);
        return sessionId;
    }

    private Map<String, Object> flowOf(String fileId) {
        return row("SELECT * FROM im_mixted_flow WHERE file_id = ?", fileId);
    }

    private Map<String, Object> mediaOf(String fileId) {
        return row("SELECT * FROM media_process WHERE file_id = ?", fileId);
    }

    @Test
    void hlsAacAndMp4RecordingsOfOneMixAreStoredAndPushedAsTheirKindWants() {
        String stream = uniq("st"), node = uniq("n");
        String sessionId = zxzxMix(stream, node);
        String hls = uniq("fh"), aac = uniq("fa"), mp4 = uniq("fm");

        // hls, from the live service: fills the mix row and goes to the business at once
        JSONObject ack = JSON.parseObject(rest.postForObject("/immsg/receivemixflowmsg",
                recording(stream, hls, "hls", "http://vod/" + hls + ".m3u8", T0, T0 + 600), String.class));
        assertThat(ack.getIntValue("code")).isZero();
        // The stream_id keeps the app prefix that mixRow wrote, showing the callback matched that
        // row by its bare stream name.
        assertThat(flowOf(hls)).containsEntry("session_id", sessionId).containsEntry("product_type", "0")
                .containsEntry("callBackBusiness", "1").containsEntry("call_backed_tencent", "1")
                .containsEntry("video_id", "vid-" + hls).containsEntry("stream_id", "YOUR_SDK_APP_ID_" + stream);
        // Duration is end minus start: T0 + 600 - T0 = 600.
        assertThat(mediaOf(hls)).containsEntry("start_time", T0).containsEntry("end_time", T0 + 600)
                .containsEntry("duration", 600L).containsEntry("video_url", "http://vod/" + hls + ".m3u8");
        JSONObject pushed = await(() -> bizRequest(b -> hls.equals(b.getString("fileId"))));
        assertThat(pushed.getString("path")).isEqualTo("/biz/" + node + "/media/transcode");
        assertThat(pushed.getJSONObject("body")).containsEntry("isMix", "mixed").containsEntry("sessionId", sessionId)
                .containsEntry("pushType", "transcode_to_mp4").containsEntry("videoUrl", "http://vod/" + hls + ".m3u8");

        // aac, over MQ: a row of its own, then the delayed audio queue pushes it (no video of the session in its window)
        publish("im.msg.mixted.flow.video.end", recording(stream, aac, "aac", "http://vod/" + aac + ".aac", T0 + 300, T0 + 900));
        // The hls window starts at T0, before this aac's T0 + 300, so it does not lie inside it;
        // the row is polled for because the audio passes through the delayed queue.
        Map<String, Object> audio = await(() -> row("SELECT * FROM im_mixted_flow WHERE file_id = ? AND callBackBusiness = '1'", aac));
        assertThat(audio).containsEntry("session_id", sessionId).containsEntry("product_type", "1");
        assertThat(mediaOf(aac)).containsEntry("start_time", T0 + 300);
        assertThat(await(() -> bizRequest(b -> aac.equals(b.getString("fileId"))))).isNotNull();

        // mp4, through the test entry: a row of a zxzx session, but no media record and no push
        rest.postForObject("/test/save/media/callback", recording(stream, mp4, "mp4", "http://vod/" + mp4 + ".mp4", T0, T0 + 900), String.class);
        assertThat(flowOf(mp4)).containsEntry("session_id", sessionId).containsEntry("product_type", "1")
                .containsEntry("callBackBusiness", "0");
        // An mp4 recording gets no media_process row at all.
        assertThat(mediaOf(mp4)).isNull();
    }

    @Test
    void anAacInsideWhichAVideoOfTheSessionLiesIsNotPushedAndARepeatIsIgnored() {
        String stream = uniq("st");
        String sessionId = zxzxMix(stream, uniq("n"));
        String hls = uniq("fh"), aac = uniq("fa");
        rest.postForObject("/immsg/receivemixflowmsg", recording(stream, hls, "hls", "http://vod/h.m3u8", T0 + 100, T0 + 200), String.class);

        // This window, T0 to T0 + 300, encloses the hls recording at T0 + 100 to T0 + 200, so the
        // audio is marked 2 and not pushed.
        JSONObject audio = recording(stream, aac, "aac", "http://vod/" + aac + ".aac", T0, T0 + 300);
        rest.postForObject("/immsg/receivemixflowmsg", audio, String.class);
        // The same callback is sent twice; the counts below must still find one row in each table.
        rest.postForObject("/immsg/receivemixflowmsg", audio, String.class);

        assertThat(await(() -> row("SELECT id FROM im_mixted_flow WHERE file_id = ? AND callBackBusiness = '2'", aac))).isNotNull();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM im_mixted_flow WHERE file_id = ?", Integer.class, aac)).isOne();
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM media_process WHERE file_id = ?", Integer.class, aac)).isOne();
        // Checked without polling, once the row is already marked 2.
        assertThat(bizRequest(b -> aac.equals(b.getString("fileId")))).isNull();
        assertThat(flowOf(aac)).containsEntry("session_id", sessionId);
    }

    @Test
    void otherBusinessCodesKeepOnlyTheirHlsRecordings() {
        String stream = uniq("st"), aac = uniq("fa");
        // A random six-digit business code, not zxzx.
        String sessionId = session(String.valueOf(ThreadLocalRandom.current().nextInt(100_000, 999_999)), uniq("t"), 7L, "n");
        mixRow(sessionId, stream);

        rest.postForObject("/immsg/receivemixflowmsg", recording(stream, aac, "aac", "http://vod/" + aac + ".aac", T0, T0 + 60), String.class);

        // No flow row holds the aac, its media record is kept, and the mix row's file_id stays
        // null.
        assertThat(flowOf(aac)).isNull();
        assertThat(mediaOf(aac)).containsEntry("video_url", "http://vod/" + aac + ".aac");
        assertThat(row("SELECT file_id FROM im_mixted_flow WHERE session_id = ?", sessionId)).containsEntry("file_id", null);
    }

    @Test
    void aRecordingOfAStreamWithoutAMixHereIsForwardedToTheTestIm() {
        String stream = uniq("st"), file = uniq("fx");

        rest.postForObject("/immsg/receivemixflowmsg", recording(stream, file, "hls", "http://vod/x.m3u8", T0, T0 + 60), String.class);

        // Matching on file_id, not fileId, shows the raw callback was relayed rather than a push
        // built here.
        JSONObject forwarded = await(() -> bizRequest(b -> file.equals(b.getString("file_id"))));
        assertThat(forwarded.getString("path")).isEqualTo("/biz/cloud/test/save/media/callback");
        assertThat(forwarded.getJSONObject("body")).containsEntry("stream_id", stream);
        assertThat(flowOf(file)).isNull();
        assertThat(mediaOf(file)).isNull();
    }
}
