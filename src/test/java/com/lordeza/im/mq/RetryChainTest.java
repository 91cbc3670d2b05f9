/*
 * Follows a failed business push through RabbitConsumer's retry chain without waiting for its
 * TTLs. A push to a failing StandIn path must land on queue B with the first retry TTL. Calling
 * retryNotify at each stage must put the message on the next retry queue with the next TTL, and
 * the last stage must write a failure log. A message sent to the last queue with zero expiration
 * must come back to queue A and be delivered once. take() reads this test's message off a shared
 * retry queue and puts back any other message it met.
 */
package com.lordeza.im.mq;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.fail;

import com.lordeza.im.common.RetryCountConstant;
import com.lordeza.im.enums.BusiPushTypeEnum;
import com.lordeza.im.pojo.entity.ImMediaProcessEntity;
import com.lordeza.im.rabbitmq.RabbitConsumer;
import com.lordeza.im.rabbitmq.RabbitInfo;
import com.lordeza.im.service.IMBusiPushService;
import com.lordeza.im.support.StandIn;
import com.rabbitmq.client.GetResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.support.DefaultMessagePropertiesConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * RabbitConsumer on ehos-im-queueA-new: a callback that fails is republished to exchange B with the
 * next stage's TTL; the stage's queue dead-letters it back to A when it expires. The TTLs (up to an
 * hour) are not waited for: the messages are read off the retry queues.
 */
class RetryChainTest extends MqTest {

    /**
     * Queue letters for stages 0 to 7, eight in all; STAGES has nine entries, so STAGES[stage + 1]
     * is always in range.
     */
    private static final String[] RETRY_QUEUES = {"B", "C", "D", "E", "F", "G", "H", "J"};
    /**
     * The TTL strings the stages pass to retryNotify, from ZERO_TIMES to EIGHT_TIMES.
     */
    private static final Integer[] STAGES = {RetryCountConstant.ZERO_TIMES, RetryCountConstant.ONE_TIMES,
            RetryCountConstant.TWO_TIMES, RetryCountConstant.THREE_TIMES, RetryCountConstant.FOUR_TIMES,
            RetryCountConstant.FIVE_TIMES, RetryCountConstant.SIX_TIMES, RetryCountConstant.SEVEN_TIMES,
            RetryCountConstant.EIGHT_TIMES};

    @Autowired
    private IMBusiPushService busiPushService;
    @Autowired
    private RabbitConsumer rabbitConsumer;
    @Autowired
    private MessageConverter rabbitMessageConverter;

    @Test
    void aFailedBusinessPushIsQueuedForItsFirstRetry() {
        String fileId = uniq("f");
        String node = uniq("N33");
        String sessionId = session("mqfail", uniq("t"), node);
        jdbc.update("INSERT INTO im_mixted_flow (id, session_id, file_id, product_type) VALUES (?, ?, ?, '0')", uniq("mf"), sessionId, fileId);
        ImMediaProcessEntity media = new ImMediaProcessEntity();
        media.setFileId(fileId);
        // The address the push is expected to target; take() matches on it to find this push's
        // message on queue B.
        String url = "http://127.0.0.1:18080/biz/" + node + "/fail/mqtest/transcode";

        busiPushService.mediaProcessPushToBusinessNew(media, BusiPushTypeEnum.MEDIA_TRANSCODE, false);

        // The "/fail/" path is answered with 500, and that failure starts the retry.
        assertThat(awaitBizRequest("/" + node + "/fail/").getIntValue("answered")).isEqualTo(500);
        Message retry = take("ehos-im-queueB-new", url);
        // The first retry's TTL is 15000 ms.
        assertThat(retry.getMessageProperties().getExpiration()).isEqualTo("15000");
        RabbitInfo info = (RabbitInfo) rabbitMessageConverter.fromMessage(retry);
        assertThat(info.getType()).isEqualTo("post");
        assertThat(info.getNotifyReqVo()).contains(fileId).contains("\"isMix\":\"noMixed\"");
        // The failed first attempt writes no push log row; in the chain test a log row appears
        // only after the last stage.
        assertThat(count("SELECT COUNT(*) FROM im_busi_push_log WHERE request_params LIKE ?", "%" + fileId + "%")).isZero();
    }

    @Test
    void eachStageGoesToTheNextQueueWithTheNextTtlAndTheLastIsLoggedAsFailed() {
        // Stage 0 must be "0" and all nine values distinct, so each stage string passed to
        // retryNotify names one stage only.
        assertThat(STAGES[0].toString()).isEqualTo("0");
        assertThat(List.of(STAGES).stream().map(String::valueOf).distinct()).hasSize(9);
        for (int stage = 0; stage < RETRY_QUEUES.length; stage++) {
            RabbitInfo info = info("/biz/N33s/" + uniq("s") + "/stage" + stage);
            // Passing the current stage's value must put the message on that stage's queue with
            // the next stage's TTL as its expiration.
            rabbitConsumer.retryNotify(info, STAGES[stage].toString());
            Message next = take("ehos-im-queue" + RETRY_QUEUES[stage] + "-new", info.getUrl());
            assertThat(next.getMessageProperties().getExpiration()).as("stage %d", stage).isEqualTo(STAGES[stage + 1].toString());
        }

        RabbitInfo last = info("/biz/N33s/" + uniq("last"));
        // At the last stage there is no queue left, so a log row is expected instead, with the
        // fixed failure text as response_result.
        rabbitConsumer.retryNotify(last, RetryCountConstant.EIGHT_TIMES.toString());
        Map<String, Object> log = jdbc.queryForMap("SELECT * FROM im_busi_push_log WHERE url = ?", last.getUrl());
        assertThat(log).containsEntry("request_params", last.getNotifyReqVo())
                .containsEntry("response_result", "业务请求回调9次都失败的！！！");
    }

    @Test
    void anExpiredRetryIsDeadLetteredBackToQueueAAndDeliveredOnce() {
        RabbitInfo info = info("/biz/N33d/" + uniq("ok"));
        // the last retry queue, with an expiration that runs out at once
        rabbitTemplate.convertAndSend("ehos-im-exchangeB-new", "notifyKeyJ-new", info, m -> {
            m.getMessageProperties().setExpiration("0");
            return m;
        });

        // The path is cut from the full URL because the recorded requests hold the path only.
        awaitBizRequest(info.getUrl().substring(StandIn.URL.length()));
        await("the success log", () -> count("SELECT COUNT(*) FROM im_busi_push_log WHERE url = ?", info.getUrl()) == 1);
        Map<String, Object> log = jdbc.queryForMap("SELECT * FROM im_busi_push_log WHERE url = ?", info.getUrl());
        assertThat(log.get("request_params")).isEqualTo(info.getNotifyReqVo());
        // The logged response is expected to hold StandIn's success body with code "1".
        assertThat((String) log.get("response_result")).contains("\"code\": \"1\"");
    }

    private static RabbitInfo info(String path) {
        RabbitInfo info = new RabbitInfo();
        info.setUrl(StandIn.URL + path);
        info.setType("post");
        // A unique fileId makes each notify body distinct.
        info.setNotifyReqVo("{\"fileId\":\"" + uniq("f") + "\"}");
        return info;
    }

    /**
     * Takes the message for the url off the queue (within 10 s), putting back any other message met
     * on the way (the retry queues are shared with whatever else is in the chain).
     */
    private Message take(String queue, String url) {
        // basicGet returns raw client properties; this converts them into Spring MessageProperties
        // so getExpiration() can be read.
        DefaultMessagePropertiesConverter props = new DefaultMessagePropertiesConverter();
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Runs on one channel so the un-acked gets can be nacked on the same channel they came
            // from.
            Message found = rabbitTemplate.execute(channel -> {
                List<Long> others = new ArrayList<>();
                Message mine = null;
                GetResponse r;
                // Gets with manual ack; the loop stops at the first match or when the queue is
                // empty.
                while (mine == null && (r = channel.basicGet(queue, false)) != null) {
                    // ISO-8859-1 maps every byte to a character, so decoding never fails, and an
                    // ASCII URL still matches.
                    if (new String(r.getBody(), StandardCharsets.ISO_8859_1).contains(url)) {
                        channel.basicAck(r.getEnvelope().getDeliveryTag(), false);
                        MessageProperties p = props.toMessageProperties(r.getProps(), r.getEnvelope(), "UTF-8");
                        mine = new Message(r.getBody(), p);
                    } else {
                        others.add(r.getEnvelope().getDeliveryTag());
                    }
                }
                for (Long tag : others) {
                    // The others are requeued only after the loop; nacking inside it could hand
                    // the same message back to basicGet and the loop might never end.
                    channel.basicNack(tag, false, true);
                }
                return mine;
            });
            if (found != null) {
                return found;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // fail() throws; its generic return type only lets the method compile.
        return fail("no message for " + url + " on " + queue);
    }
}
