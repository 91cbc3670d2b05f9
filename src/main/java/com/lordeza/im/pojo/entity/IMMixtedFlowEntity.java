/*
 * JPA entity that stores one multi-stream mix callback record in the im_mixted_flow table. It
 * keeps the raw request parameters, event id, result, stream and file identifiers and the
 * signature, alongside two string flags. The flags callBackedTencent and callBackBusiness start at
 * "0", and their field comments say "1" marks the matching callback as done, so each row also
 * carries delivery state. Dynamic insert and update make Hibernate write only non-null fields on
 * insert and only changed fields on update.
 */
package com.lordeza.im.pojo.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 存储腾讯云多路并流回调数据
 **/
@Entity
@Table(name = "im_mixted_flow")
@DynamicInsert(true)
@DynamicUpdate(true)
public class IMMixtedFlowEntity extends BaseEntity{
    /**
     * Holds the raw request parameters as one string in a column of default length, whereas
     * callBackParams is declared as text.
     */
    @Column(name = "request_params")
    private String requestParams; //请求参数
    @Column(name = "event_id")
    private String eventId;//事件ID，可用于事件唯一识别以及去重。
    /**
     * Kept as a string, so callers compare it against "0" and "-1" as text, not as numbers.
     */
    @Column(name = "tx_result")
    private String txResult;//视频媒资查询结果，0-成功，-1-失败。
    @Column(name = "mix_stream_session_id")
    private String mixStreamSessionId;
    /**
     * Boxed Long, so it may be null, and with dynamic insert a null timestamp is left out of the
     * INSERT.
     */
    @Column(name = "timestamp")
    private Long timestamp;//事件的 Unix 时间戳，单位秒。
    /**
     * The "0" initializer makes this field non-null on every new instance unless a caller sets it
     * to null, so dynamic insert writes this column for new rows.
     */
    @Column(name = "call_backed_tencent")
    private String callBackedTencent = "0";//是否已经被回调腾讯  默认未回调，1为已回调
    @Column(name = "product_id")
    private String productId;
    @Column(name = "call_back_params",columnDefinition="text")
    private String callBackParams;
    /**
     * Has the same "0" default as callBackedTencent, so a new row records the business callback as
     * not yet made.
     */
    @Column(name = "callBackBusiness")
    private String callBackBusiness = "0";//是否已经回调业务方  默认未回  1为已经回调
    @Column(name = "sign")
    private String sign;//签名；
    @Column(name = "session_id")
    private String sessionId;
    @Column(name = "stream_id")
    private String streamId;//直播的流名称。
    @Column(name = "video_id")
    private String videoId;
    @Column(name = "file_id")
    private String fileId;
    @Column(name = "product_type")
    private String productType;

    public String getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(String requestParams) {
        this.requestParams = requestParams;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getTxResult() {
        return txResult;
    }

    public void setTxResult(String txResult) {
        this.txResult = txResult;
    }

    public String getMixStreamSessionId() {
        return mixStreamSessionId;
    }

    public void setMixStreamSessionId(String mixStreamSessionId) {
        this.mixStreamSessionId = mixStreamSessionId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public String getCallBackedTencent() {
        return callBackedTencent;
    }

    public void setCallBackedTencent(String callBackedTencent) {
        this.callBackedTencent = callBackedTencent;
    }

    public String getCallBackParams() {
        return callBackParams;
    }

    public void setCallBackParams(String callBackParams) {
        this.callBackParams = callBackParams;
    }

    public String getCallBackBusiness() {
        return callBackBusiness;
    }

    public void setCallBackBusiness(String callBackBusiness) {
        this.callBackBusiness = callBackBusiness;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    /**
     * Joins the fields in declaration order for logging; fileId and productType are not part of
     * the output, and the full callBackParams text is included.
     */
    @Override
    public String toString() {
        return "IMMixtedFlowEntity{" +
                "requestParams='" + requestParams + '\'' +
                ", eventId='" + eventId + '\'' +
                ", txResult='" + txResult + '\'' +
                ", mixStreamSessionId='" + mixStreamSessionId + '\'' +
                ", timestamp=" + timestamp +
                ", callBackedTencent='" + callBackedTencent + '\'' +
                ", productId='" + productId + '\'' +
                ", callBackParams='" + callBackParams + '\'' +
                ", callBackBusiness='" + callBackBusiness + '\'' +
                ", sign='" + sign + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", streamId='" + streamId + '\'' +
                ", videoId='" + videoId + '\'' +
                '}';
    }
}
