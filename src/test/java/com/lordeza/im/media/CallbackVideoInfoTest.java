/*
 * Stores recording callbacks for a session as im_mixted_flow rows, then reads them back through
 * the two account RPC endpoints keyed by viewId. The single lookup must return the video recording
 * (product type 0) with its times. The list lookup must return the video and the later audio, but
 * not the audio whose window overlaps the video. Both must return an empty body for a session with
 * no rows.
 */
package com.lordeza.im.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

/** Job 41 (RpcAccountController): the stored recording callbacks of a session, by its id (viewId). */
class CallbackVideoInfoTest extends MediaTestSupport {

    /**
     * Product type 0 is written with hls format and any other type with aac; the created time is
     * passed in so the test sets the row order.
     */
    private void stored(String sessionId, String productType, String url, long start, long end, String created) {
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, product_type, file_id, call_back_params, create_date_time)"
                + " VALUES (?, ?, ?, ?, ?, ?)", uniq("f"), sessionId, productType, uniq("fi"),
                recording("st", "fi", productType.equals("0") ? "hls" : "aac", url, start, end).toJSONString(), created);
    }

    @Test
    void theVideoOfASessionAndAllItsRecordingsWithoutTheAudioThatRepeatsAVideo() {
        String viewId = uniq("s");
        stored(viewId, "1", "http://vod/a1.aac", 1000, 2100, "2026-01-01 00:00:01");
        stored(viewId, "0", "http://vod/v1.m3u8", 1000, 2000, "2026-01-01 00:00:02");
        stored(viewId, "1", "http://vod/a2.aac", 3000, 3600, "2026-01-01 00:00:03");

        JSONObject one = JSON.parseObject(rest.getForObject(
                "/rpc/account/getConsultationCallbackVideoInfoByViewId?viewId=" + viewId, String.class));
        JSONArray all = JSON.parseArray(rest.getForObject(
                "/rpc/account/getConsultationCallbackVideoInfoByViewIdNew?viewId=" + viewId, String.class));

        // fastjson keeps these small numbers as Integer, so they are compared with int values.
        assertThat(one).containsEntry("video_url", "http://vod/v1.m3u8").containsEntry("start_time", 1000)
                .containsEntry("end_time", 2000);
        assertThat(all).extracting(o -> ((JSONObject) o).getString("video_url"))
                .containsExactly("http://vod/v1.m3u8", "http://vod/a2.aac");
    }

    @Test
    void aSessionWithoutRecordingsHasNoVideoInfo() {
        String viewId = uniq("s");
        assertThat(rest.getForObject("/rpc/account/getConsultationCallbackVideoInfoByViewId?viewId=" + viewId, String.class)).isNull();
        assertThat(rest.getForObject("/rpc/account/getConsultationCallbackVideoInfoByViewIdNew?viewId=" + viewId, String.class)).isNull();
    }
}
