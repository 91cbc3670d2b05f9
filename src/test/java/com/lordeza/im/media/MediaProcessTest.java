/*
 * Drives the media process endpoints and checks what reached the cloud VOD API through the
 * vod_tasks that StandIn.state() records. Form edits must become EditMedia tasks, and a transcode
 * must become a media_process row of type 1 plus a ProcessMedia task. VOD callbacks, posted over
 * REST or published on the IM exchange, must update media_process and push to the business
 * endpoint that an im_busi_push_config row names. A callback is forwarded whole when no mix here
 * knows the file. Pushes happen asynchronously, so the tests poll for them with await and
 * bizRequest.
 */
package com.lordeza.im.media;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lordeza.im.support.StandIn;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Jobs 25-27 (MediaProcessController): VOD edits and transcodes through the cloud VOD API (the stand-in over
 * HTTPS), and the VOD event callbacks (REST and the three MQ keys) that update media_process and push to the business.
 */
class MediaProcessTest extends MediaTestSupport {

    /** POST /media/process/edit, its fields sent as a form as the controller binds them. */
    private JSONObject edit(String... fields) {
        // Fields come as name/value pairs; an odd count reads past the end of the array.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        // A form body lets dotted names such as imEditMediaFileInfo.fileId bind onto nested
        // objects.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        return JSON.parseObject(rest.postForObject("/media/process/edit", new HttpEntity<>(form, headers), String.class));
    }

    /** A business code of this test alone, whose pushes of pushType go over http to /biz/... of the stand-in. */
    private String busiCodeWithPush(String pushType) {
        // nextInt excludes its upper bound, so the code always has nine digits, from 100000000 to
        // 999999998; a random value keeps this row apart from other tests' configs.
        String busiCode = String.valueOf(ThreadLocalRandom.current().nextInt(100_000_000, 999_999_999));
        // Pushes for this code go to the domain, then a middle segment, then the uri; the
        // transcode push test shows /biz/<node>/media/done.
        jdbc.update("INSERT INTO im_busi_push_config (push_type, busi_code, domain, uri, method, status, enable_type)"
                + " VALUES (?, ?, 'http://127.0.0.1:18080/biz', '/media/done', 'post', 0, 'http')", pushType, busiCode);
        return busiCode;
    }

    @Test
    void editCutsAFileOrAStreamAtTheVodService() {
        String file = uniq("vf"), stream = uniq("vs"), treatmentId = uniq("t");

        JSONObject byFile = edit("busiCode", "ychz", "treatmentId", treatmentId, "inputType", "File", "mediaName", "cut",
                "imEditMediaFileInfo.fileId", file, "imEditMediaFileInfo.startTimeOffset", "1.5",
                "imEditMediaFileInfo.endTimeOffset", "9");
        JSONObject byStream = edit("busiCode", "ychz", "treatmentId", treatmentId, "inputType", "Stream",
                "imEditMediaStreamInfo.streamId", stream, "imEditMediaStreamInfo.startTime", "2026-01-01T00:00:00+08:00",
                "imEditMediaStreamInfo.endTime", "2026-01-01T00:10:00+08:00");

        assertThat(byFile.getString("code")).isEqualTo("0");
        // The null check skips recorded tasks without FileInfos, such as stream edits or
        // transcodes, which would otherwise throw inside the predicate.
        JSONObject fileTask = vodTask(r -> r.getJSONArray("FileInfos") != null
                && file.equals(r.getJSONArray("FileInfos").getJSONObject(0).getString("FileId")));
        // The task id handed back to the caller is the TaskId the VOD API answered with.
        assertThat(byFile.getJSONObject("data").getString("taskId")).isEqualTo(fileTask.getString("TaskId"));
        JSONObject req = fileTask.getJSONObject("Request");
        assertThat(fileTask.getString("Action")).isEqualTo("EditMedia");
        assertThat(req.getString("InputType")).isEqualTo("File");
        assertThat(req.getJSONArray("FileInfos").getJSONObject(0).getFloatValue("StartTimeOffset")).isEqualTo(1.5f);
        assertThat(req.getJSONArray("FileInfos").getJSONObject(0).getFloatValue("EndTimeOffset")).isEqualTo(9f);
        // SessionContext joins busiCode and treatmentId with an underscore; the edit-complete MQ
        // test sends this same form back.
        assertThat(req.getString("SessionContext")).isEqualTo("ychz_" + treatmentId);
        assertThat(req.getJSONObject("OutputConfig")).containsEntry("MediaName", "cut").containsEntry("Type", "mp4");

        assertThat(byStream.getString("code")).isEqualTo("0");
        JSONObject streamTask = vodTask(r -> r.getJSONArray("StreamInfos") != null
                && stream.equals(r.getJSONArray("StreamInfos").getJSONObject(0).getString("StreamId")));
        assertThat(byStream.getJSONObject("data").getString("taskId")).isEqualTo(streamTask.getString("TaskId"));
        // The stream start time passes through as the same ISO-8601 text it was sent as.
        assertThat(streamTask.getJSONObject("Request").getJSONArray("StreamInfos").getJSONObject(0))
                .containsEntry("StartTime", "2026-01-01T00:00:00+08:00");
    }

    @Test
    void anEditOfAnotherInputTypeOrNoneIsRefusedBeforeTheVodService() {
        String file = uniq("vf");
        // Counting tasks before and after proves that neither refused edit reached the VOD API.
        int tasks = vodTasks();

        JSONObject wrong = edit("busiCode", "ychz", "treatmentId", uniq("t"), "inputType", "Url", "imEditMediaFileInfo.fileId", file);
        JSONObject none = edit("busiCode", "ychz", "treatmentId", uniq("t"), "imEditMediaFileInfo.fileId", file);

        // Url is rejected with one message and a missing inputType with another, both before any
        // VOD call.
        assertThat(wrong.getString("code")).isEqualTo("-1");
        assertThat(wrong.getString("msg")).isEqualTo("入参InputType输入有误");
        assertThat(none.getString("msg")).isEqualTo("非法参数");
        assertThat(vodTasks()).isEqualTo(tasks);
    }

    private int vodTasks() {
        return StandIn.state().getJSONArray("vod_tasks").size();
    }

    @Test
    void transcodeRecordsTheFileAndAsksTheVodServiceToTranscodeIt() {
        String file = uniq("vf");

        JSONObject reply = JSON.parseObject(rest.getForObject("/media/process/tencent/media/transcode?fileUrl=" + file, String.class));

        assertThat(reply.getString("code")).isEqualTo("0");
        // The transcode call leaves exactly one type 1 row for the file.
        assertThat(jdbc.queryForObject("SELECT COUNT(*) FROM media_process WHERE file_id = ? AND type = 1", Integer.class, file)).isOne();
        JSONObject task = vodTask(r -> file.equals(r.getString("FileId")));
        assertThat(task.getString("Action")).isEqualTo("ProcessMedia");
        // The first transcode task must ask for definition 20.
        assertThat(task.getJSONObject("Request").getJSONObject("MediaProcessTask").getJSONArray("TranscodeTaskSet")
                .getJSONObject(0).getLongValue("Definition")).isEqualTo(20L);
    }

    @Test
    void aFinishedTranscodeUpdatesTheFileAndIsPushedToTheBusiness() {
        String file = uniq("vf"), treatmentId = uniq("t"), node = uniq("n");
        String busiCode = busiCodeWithPush("transcode_to_mp4");
        // The node code given here comes back inside the push path below.
        String sessionId = session(busiCode, treatmentId, 5L, node);
        // This mix row with product type 0 ties the file to the session; without it the callback
        // is forwarded instead, as the next test shows.
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type) VALUES (?, ?, ?, '0')", uniq("f"), sessionId, file);
        // A media_process row for the file exists before the callback, which then fills its url,
        // size and duration.
        jdbc.update("INSERT INTO media_process (file_id, type) VALUES (?, 1)", file);

        rest.postForObject("/media/process/tencent/callBack/processvideo", JSON.parseObject("{\"EventType\":\"ProcedureStateChanged\","
                + "\"ProcedureStateChangeEvent\":{\"TaskId\":\"p-1\",\"Status\":\"FINISH\",\"FileId\":\"" + file + "\","
                + "\"MediaProcessResultSet\":[{\"Type\":\"Transcode\",\"TranscodeTask\":{\"Status\":\"SUCCESS\","
                + "\"Output\":{\"Url\":\"http://vod/" + file + ".mp4\",\"Size\":2048,\"Duration\":61.5}}}]}}"), String.class);

        // Duration 61.5 is stored as 61 with the fraction dropped, and size and duration read back
        // as Long.
        assertThat(row("SELECT video_url, size, duration FROM media_process WHERE file_id = ?", file))
                .containsEntry("video_url", "http://vod/" + file + ".mp4").containsEntry("size", 2048L).containsEntry("duration", 61L);
        JSONObject pushed = await(() -> bizRequest(b -> file.equals(b.getString("fileId"))));
        // The path is the config's domain path, then the session's node code, then the config's
        // uri.
        assertThat(pushed.getString("path")).isEqualTo("/biz/" + node + "/media/done");
        assertThat(pushed.getJSONObject("body")).containsEntry("videoUrl", "http://vod/" + file + ".mp4")
                .containsEntry("sessionId", sessionId).containsEntry("treatmentId", treatmentId);
    }

    @Test
    void aFinishedTranscodeOfAFileWithoutAMixHereIsForwardedToTheTestIm() {
        // Neither a mix row nor a media_process row exists for this file.
        String file = uniq("vf");

        rest.postForObject("/media/process/tencent/callBack/processvideo", JSON.parseObject("{\"EventType\":\"ProcedureStateChanged\","
                + "\"ProcedureStateChangeEvent\":{\"Status\":\"FINISH\",\"FileId\":\"" + file + "\",\"MediaProcessResultSet\":[]}}"), String.class);

        // The forwarded body is the callback itself, still holding ProcedureStateChangeEvent, sent
        // to the same callback path under /biz/cloud.
        JSONObject forwarded = await(() -> bizRequest(b -> b.getJSONObject("ProcedureStateChangeEvent") != null
                && file.equals(b.getJSONObject("ProcedureStateChangeEvent").getString("FileId"))));
        assertThat(forwarded.getString("path")).isEqualTo("/biz/cloud/media/process/tencent/callBack/processvideo");
    }

    @Test
    void aFinishedEditOverMqIsPushedToTheBusinessOfItsSessionContext() {
        String file = uniq("ve"), treatmentId = uniq("t");
        // No session is made here; only the media_edit push config exists for the code.
        String busiCode = busiCodeWithPush("media_edit");

        // The push below carries the busiCode and treatmentId that the underscore-joined
        // SessionContext holds.
        publish("im.msg.routeKey.editMediaComplete", JSON.parseObject("{\"EventType\":\"EditMediaComplete\","
                + "\"EditMediaComplete\":{\"TaskId\":\"e-1\",\"Status\":\"FINISH\",\"ErrCode\":0,\"Message\":\"\","
                + "\"SessionContext\":\"" + busiCode + "_" + treatmentId + "\","
                + "\"Output\":{\"FileId\":\"" + file + "\",\"FileType\":\"mp4\",\"FileUrl\":\"http://vod/" + file + ".mp4\"}}}"));

        JSONObject pushed = await(() -> bizRequest(b -> file.equals(b.getString("fileId"))));
        // Here cloud stands between the domain path and the uri, where the transcode push had the
        // node code.
        assertThat(pushed.getString("path")).isEqualTo("/biz/cloud/media/done");
        assertThat(pushed.getJSONObject("body")).containsEntry("busiCode", busiCode).containsEntry("treatmentId", treatmentId)
                .containsEntry("fileType", "mp4").containsEntry("fileUrl", "http://vod/" + file + ".mp4");
    }
}
