/*
 * Carries one message entry of a group push: an action kind, the text, an optional list of
 * recipient accounts, an optional sender, an optional delay value and an optional message type.
 * Plain private fields with getter and setter pairs let a JSON binder fill the object and let
 * Swagger describe it. Only actionType and message carry Bean Validation constraints, and these
 * take effect only when the object is actually validated.
 */
package com.lordeza.im.pojo.vo;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

import javax.validation.constraints.NotBlank;

@ApiModel
public class PushGroupMsgDataVO {

    /**
     * * user=指定用户发送消息，system=发送系统消息
     */
    @ApiModelProperty(value = "【必填】user=指定用户发送消息，system=发送系统消息", example = "【必填】user=指定用户发送消息，system=发送系统消息")
    @NotBlank(message = "消息类型不能为空")
    private String actionType;
    /**
     * 消息内容
     */
    @ApiModelProperty(value = "【必填】消息内容", example = "【必填】消息内容")
    @NotBlank(message = "消息内容不能为空")
    private String message;
    /**
     * 接收者账号 集合
     */
    @ApiModelProperty(value = "【选填】接收者账号 集合")
    private List<AccountVO> toAccount;
    /**
     * 发送者账号
     */
    @ApiModelProperty(value = "【选填】发送者账号", example = "【选填】发送者账号")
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

    public List<AccountVO> getToAccount() {
        return toAccount;
    }

    public void setToAccount(List<AccountVO> toAccount) {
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
     * Builds a log-friendly string. It relies on the list's and AccountVO's own toString for the
     * nested accounts and prints null for any unset field.
     */
    @Override
    public String toString() {
        return "PushGroupMsgDataVO{" +
                "actionType='" + actionType + '\'' +
                ", message='" + message + '\'' +
                ", toAccount=" + toAccount +
                ", fromAccount=" + fromAccount +
                ", syncFlag=" + syncFlag +
                ", msgType=" + msgType +
                '}';
    }
}
