/*
 * Holds one message entry of a one-to-one push, mirroring PushGroupMsgDataVO except that toAccount
 * is a single AccountVO rather than a list. The class has no @ApiModel and no validation
 * annotations. The required marks in its Swagger text are therefore documentation only, and
 * nothing in this class rejects null or blank fields.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModelProperty;

public class PushSingleMsgDataVO {

    /**
     * * user=指定用户发送消息，system=发送系统消息
     */
    @ApiModelProperty(value = "【必填】user=指定用户发送消息，system=发送系统消息", example = "【必填】user=指定用户发送消息，system=发送系统消息")
    private String actionType;
    /**
     * 消息内容
     */
    @ApiModelProperty(value = "【必填】消息内容", example = "【必填】消息内容")
    private String message;
    /**
     * 接收者账号
     */
    @ApiModelProperty(value = "【必填】接收者账号", example = "【必填】接收者账号")
    private AccountVO toAccount;
    /**
     * 发送者账号
     */
    @ApiModelProperty(value = "【必填】发送者账号", example = "【必填】发送者账号")
    private AccountVO fromAccount;
    /**
     * 是否延迟,整数 1000毫秒
     */
    @ApiModelProperty(value = "【选填】是否延迟,整数 1000毫秒", example = "【选填】是否延迟，是否延迟,整数 1000毫秒")
    private Long syncFlag;
    /**
     * * 消息类型:TIMTextElem,TIMLocationElem,TIMFaceElem,TIMCustomElem,TIMSoundElem,TIMImageElem,TIMFileElem,
     * TIMVideoFileElem
     */
    @ApiModelProperty(value = "【选填】消息类型:TIMTextElem,TIMLocationElem,TIMFaceElem," +
            "TIMCustomElem,TIMSoundElem,TIMImageElem,TIMFileElem, TIMVideoFileElem")
    private String msgType;

    public String getActionType() {
        return actionType;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public AccountVO getToAccount() {
        return toAccount;
    }

    public void setToAccount(AccountVO toAccount) {
        this.toAccount = toAccount;
    }

    public AccountVO getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(AccountVO fromAccount) {
        this.fromAccount = fromAccount;
    }

    public Long getSyncFlag() {
        return syncFlag;
    }

    public void setSyncFlag(Long syncFlag) {
        this.syncFlag = syncFlag;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * Prints actionType, message, both accounts and syncFlag, using AccountVO's own toString for
     * the accounts; msgType does not appear in the output.
     */
    @Override
    public String toString() {
        return "PushSingleMsgDataVO{" +
                "actionType='" + actionType + '\'' +
                ", message='" + message + '\'' +
                ", toAccount=" + toAccount +
                ", fromAccount=" + fromAccount +
                ", syncFlag=" + syncFlag +
                '}';
    }
}
