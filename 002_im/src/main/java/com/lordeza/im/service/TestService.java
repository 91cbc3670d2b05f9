package com.lordeza.im.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.enums.BusiCodeEnum;
import com.lordeza.im.enums.BusiPushStatusEnum;
import com.lordeza.im.pojo.bo.TencentCustomElemMsgVo;
import com.lordeza.im.pojo.bo.TencentSingleMsgExtBO;
import com.lordeza.im.pojo.entity.IMBusiPushConfigEntity;
import com.lordeza.im.pojo.entity.ImAccountEntity;
import com.lordeza.im.pojo.entity.ImApplicationEntity;
import com.lordeza.im.pojo.entity.ImGroupMsgEntity;
import com.lordeza.im.pojo.entity.ImMessageEntity;
import com.lordeza.im.pojo.entity.ImSessionEntity;
import com.lordeza.im.pojo.vo.IMSessionReqVo;
import com.lordeza.im.pojo.vo.IMSessionRespVo;
import com.lordeza.im.pojo.vo.TestIMTencentCallBackReqVO;
import com.lordeza.im.pojo.vo.TestTencentCustomElemMsgVo;
import com.lordeza.im.pojo.vo.TestTencentMsgBodyVO;
import com.lordeza.im.pojo.vo.TestTencentSingleMsgExtBO;
import com.lordeza.im.repository.ImAccountRepository;
import com.lordeza.im.repository.ImApplicationRepository;
import com.lordeza.im.repository.ImBusiPushConfigRepository;
import com.lordeza.im.repository.ImGroupMsgRepository;
import com.lordeza.im.repository.ImMessageRepository;
import com.lordeza.im.repository.ImSessionRepository;
import com.lordeza.im.repository.mapper.ImSessionMapper;
import com.lordeza.im.util.DateUtils;
import com.lordeza.im.util.EmojiConvertUtil;
import com.lordeza.im.util.JsonUtils;
import com.lordeza.im.util.RestTemplateUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Service;

/**
 * Test-environment handler for Tencent IM callbacks: stores single and group messages whose
 * session exists here and forwards the rest to the development environment.
 */
@Service
public class TestService {
	private static final Logger log = LoggerFactory.getLogger(TestService.class);
	@Autowired
	private ImSessionRepository sessionRepository;
	@Autowired
	private ImAccountRepository accountRepository;
	@Autowired
	private ImApplicationRepository appRepository;
	@Autowired
	private ImMessageRepository singleMsgRepository;
	@Autowired
	private IMBusiPushService imBusiPushService;
	@Autowired
	private ImGroupMsgRepository groupMsgRepository;
	@Autowired
	private ImBusiPushConfigRepository pushConfigRepository;
	@Autowired
	private ImSessionMapper imSessionMapper;

	@Resource(name = "toTestAsyncPool")
	private ThreadPoolTaskExecutor toTestAsyncPool;

    /**
     * 保存单聊消息 测试
    * 方 法 名: saveTencentC2CMsg
     */
	public void saveTencentC2CMsg(TestIMTencentCallBackReqVO reqVO) {
		log.info("----测试环境---单聊消息回调 保存 进入service方法!!!==>reqVO:{}", JSONObject.toJSONString(reqVO));
		List<TestTencentMsgBodyVO> msgBodyList = reqVO.getMsgBody();
		//1.msgbody为空报错
		if (msgBodyList == null) {
			log.error("----测试环境---解析单聊消息时msgBodyList是空的，不执行任何操作!");
			return;
		}
		//2.当前消息列表转map
		Map<String, TestTencentMsgBodyVO> msgTypeMap = msgBodyList.stream().collect(Collectors.toMap(TestTencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));
		//3.获取自定义消息数据
		TestTencentMsgBodyVO cutomElmMsg = msgTypeMap.get("TIMCustomElem");
		if(cutomElmMsg == null){
            log.error("---经解析自定义消息数据为空，不执行任何操作!");
            return;
        }
		Object cusMsgContent = cutomElmMsg.getMsgContent();
		TestTencentMsgBodyVO textElmMsg = msgTypeMap.get("TIMTextElem");
		// The untyped content is serialized and parsed again to bind it to the typed custom
		// element class.
		TestTencentCustomElemMsgVo customVoData = (TestTencentCustomElemMsgVo)JSON.parseObject(JSON.toJSONString(cusMsgContent), TestTencentCustomElemMsgVo.class);
		//4.解析自定义数据data
		String diyData = customVoData.getData();
		if(StringUtils.isBlank(diyData)){
			log.error("---单聊消息自定义数据为空，不执行任何操作!");
			return;
		}
		// Newlines are removed from the custom data string before it is parsed as JSON.
		TestTencentSingleMsgExtBO extBo = JsonUtils.convertObject(diyData.replaceAll("\n", ""), TestTencentSingleMsgExtBO.class);
		Integer userAction = extBo.getUserAction();
		//5.消息类型不为空且不为0
		if (userAction == null || userAction == 0) {
			log.error("----测试环境---userAction是空或0的，不执行任何操作!");
			return;
		}
		//只处理2000和2050的消息
		if(2000 != userAction && 2050 != userAction){
            return;
        }
		String busiCode = extBo.getBusinessCode();
		ImSessionEntity session = null;
		// A non-empty sessionId takes precedence; the appointmentId lookup is used only when
		// sessionId is empty.
		if(StringUtils.isNotEmpty(extBo.getSessionId())){
			session = sessionRepository.findByIdAndBusiCode(extBo.getSessionId(),busiCode);
		}else {
			session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, extBo.getAppointmentId());
		}
		if (session == null) {
			log.error("----测试环境---单聊消息接收查询session时为空，不执行任何操作");
			//异步开发环境接收im消息
			toTestAsyncPool.execute(() ->msgProToDev(reqVO,"c2cToDev","im_dev" ));
			return;
		}
		String fromAccount = reqVO.getFromAccount();
		String toAccount = reqVO.getToAccount();
		//1>保存当前消息
		String[] splitFacc = fromAccount.split("\\*");
		String[] splitTacc = toAccount.split("\\*");
		String fromAppCode = splitFacc[1];
		String toAppCode = splitTacc[1];
		ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
		String fromAppId = fromApp.getId();
		ImApplicationEntity toApp = appRepository.findByAppCode(toAppCode);
		String toAppId = toApp.getId();
		ImAccountEntity fromAcc = accountRepository.findByAppIdAndSdkAccount(fromAppId, fromAccount);
		ImAccountEntity toAcc = accountRepository.findByAppIdAndSdkAccount(toAppId, toAccount);
		String extMsgType = extBo.getMsgType();
		ImMessageEntity msgEntity = new ImMessageEntity();
		//获取当前最大的msg_id，保证不重复插入数据
		Long currentMaxMsgId = singleMsgRepository.findByMsgIdMax();
		// The new msgId is the stored maximum plus one, so a table whose highest msgId is 41 gets
		// 42 for this row.
		msgEntity.setMsgId(currentMaxMsgId+1L);
		msgEntity.setApiMsgId(reqVO.getMsgSeq() == null?null:String.valueOf(reqVO.getMsgSeq()));
		msgEntity.setClientMsgId(extBo.getMsgId());
		// TEXT, SOUND and PICTURE map to Tencent element type names; any other type is logged and
		// nothing is saved.
		if ("TEXT".equalsIgnoreCase(extMsgType)) {
			msgEntity.setMsgType("TIMTextElem");
			if (textElmMsg != null) {
				try {
					Object textObj = textElmMsg.getMsgContent();
					String textObjStr = JSON.toJSONString(textObj);
					JSONObject text = JSON.parseObject(textObjStr);
					msgEntity.setMessage(EmojiConvertUtil.emojiConvert(text.getString("Text")));
				} catch (Exception e) {
					// If text extraction or emoji conversion fails, the row is still saved with no
					// message text.
					log.error("emoji表情转换失败!{}", e);
				}
			}
		} else if ("SOUND".equalsIgnoreCase(extMsgType)) {
			msgEntity.setDuration(extBo.getDuration());
			msgEntity.setMsgType("TIMSoundElem");
			msgEntity.setMessage(extBo.getAttacheUrl());
		} else if ("PICTURE".equalsIgnoreCase(extMsgType)) {
			msgEntity.setMsgType("TIMImageElem");
			msgEntity.setMessage(extBo.getAttacheUrl());//图片路径
		} else {
			log.error("无法解析的自定义消息真实类型:{}",extMsgType);
			return;
		}
		Long msgTime = reqVO.getMsgTime();
		if(msgTime != null){
			//秒级时间戳乘1000L转为毫秒
			msgEntity.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", msgTime * 1000L));
            msgEntity.setTimeStamp(msgTime);
		}else{
            msgEntity.setMsgTime(DateUtils.getCurrentDateToString());
            msgEntity.setTimeStamp(DateUtils.getSecondTimestamp());
        }
		msgEntity.setOptPlatform(reqVO.getOptPlatform());
		msgEntity.setReceiverId(toAcc.getId());
		msgEntity.setSenderId(fromAcc.getId());
		msgEntity.setSessionId(session.getId());
		singleMsgRepository.saveAndFlush(msgEntity);
		//2>推送离线消息
		if(BusiCodeEnum.ZXZX.getBusiCodeEnumValue().equals(busiCode)){
			// String.valueOf turns a null sessionId or appointmentId into the text "null", which
			// is what the push service receives.
			imBusiPushService.pushOfflineMsg(toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()));
		}else{
			imBusiPushService.pushOfflineMsgV2(toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()));
		}
		//3>记录Session信息
		imBusiPushService.sessionRecorder(fromAccount,toAccount,busiCode,String.valueOf(extBo.getSessionId()),String.valueOf(extBo.getAppointmentId()),msgTime);
	}
	/**
	 * 保存群消息  测试
	 * @param reqVO
	 */
	public void saveTencentGroupMsg(TestIMTencentCallBackReqVO reqVO) {
		log.info("=========----测试环境---im.msg.group.msg进入saveTencentGroupMsg=========");
		//1.消息判空
		String fromAccount = reqVO.getFromAccount();
		//群组消息apiMsgId
		Long apiMsgId = reqVO.getMsgSeq();
		//消息时间
		Long sendMsgTime = reqVO.getMsgTime();
		//平台
		String optPlatform = reqVO.getOptPlatform();
		List<TestTencentMsgBodyVO> msgBodys = reqVO.getMsgBody();
		// Unlike the C2C path, an empty body list also ends processing here.
		if (msgBodys == null || msgBodys.isEmpty()) {
			log.info("----测试环境---群组消息  msgBodys >>>>> is null> {} , completed!", msgBodys);
			return;
		}
		// Duplicate MsgTypes keep the first body, as in the C2C path.
		Map<String, TestTencentMsgBodyVO> mapByType = msgBodys.stream().collect(Collectors.toMap(TestTencentMsgBodyVO::getMsgType, a -> a, (k1, k2) -> k1));
		TestTencentMsgBodyVO textBodyVO = mapByType.get("TIMTextElem");
		TestTencentMsgBodyVO customBodyVO = mapByType.get("TIMCustomElem");
		if (customBodyVO == null) {
			log.error("----测试环境---群组消息  customElem >>>>> is null>{} , completed!", customBodyVO);
			return;
		}
		//2.解析出自定义消息bo
		Object cusObj = customBodyVO.getMsgContent();
		TencentCustomElemMsgVo customElemVo = JsonUtils.convertObject(JsonUtils.convertObject(cusObj), TencentCustomElemMsgVo.class);
		String cusElemData = customElemVo.getData();
		TencentSingleMsgExtBO extVo = JsonUtils.convertObject(cusElemData.replaceAll("\n", ""), TencentSingleMsgExtBO.class);
		if (extVo == null) {
			log.info("----测试环境---群组消息 extVo >>>>> is null>{} , completed!", extVo);
			return;
		}
		//过滤掉不是自定义的活动消息出来(用户活动和后台活动)
		Integer userAction = extVo.getUserAction();
		if (userAction != 2050 && userAction != 2000) {
			log.info("----测试环境---群组消息 userAction= {} >>>>> is not active message ! , completed!", userAction);
			return;
		}
		String clientMsgId = extVo.getMsgId();
		//3.若msgId不为空则查询群消息是否已存在
		if (StringUtils.isNotBlank(clientMsgId)) {
			ImGroupMsgEntity groupMsgPo = groupMsgRepository.findByClientMsgId(clientMsgId);
			//判空，若有之前发送过的消息，则不处理直接返回
			if (groupMsgPo != null) {
				log.info("----测试环境---群组消息  clientMsgId > {} >>>>> is already exist! , completed!", clientMsgId);
				return;
			}
		}
		//4.保存当前消息group_msg
		String busiCode = extVo.getBusinessCode();
		ImSessionEntity session = null;
		if(StringUtils.isNotEmpty(extVo.getSessionId())){
			session = sessionRepository.findByIdAndBusiCode(extVo.getSessionId(),busiCode);
		}else {
			session = sessionRepository.findByBusiCodeAndTreatmentId(busiCode, extVo.getAppointmentId());
		}
		//判空session
		if (session == null) {
			log.info("----测试环境---群组消息  session > {}-{}-{} >>>>> is not exist! , completed!", busiCode, String.valueOf(extVo.getSessionId()), String.valueOf(extVo.getAppointmentId()));
			//异步开发环境接收im消息
			toTestAsyncPool.execute(() ->msgProToDev(reqVO,"groupDev","im_dev" ));
			return;
		}
		//5.查询出发送方account
		String[] splitAcocunt = fromAccount.split("\\*");
		String fromAppCode = splitAcocunt[1];
		ImApplicationEntity fromApp = appRepository.findByAppCode(fromAppCode);
		ImAccountEntity fAccount = accountRepository.findByAppIdAndSdkAccount(fromApp.getId(), fromAccount);
		//6.添加msg应用到实体类
		String msgType = extVo.getMsgType();
		ImGroupMsgEntity imGroupMsgEntity = new ImGroupMsgEntity();
		//获取当前最大的msg_id，保证不重复插入数据
		Long currentMaxMsgId = groupMsgRepository.findByMsgIdMax();
		// Same max-plus-one numbering as single messages, taken from the group message table.
		imGroupMsgEntity.setMsgId(currentMaxMsgId+1L);
		if ("SOUND".equalsIgnoreCase(msgType)) {
			imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
			imGroupMsgEntity.setDuration(extVo.getDuration());
			imGroupMsgEntity.setMsgType("TIMSoundElem");
		} else if ("TEXT".equalsIgnoreCase(msgType)) {
			// A TEXT message without a text body is still saved, with empty content.
			if (textBodyVO != null) {
				Object textObj = textBodyVO.getMsgContent();
				String textObjStr = JSON.toJSONString(textObj);
				JSONObject text = JSON.parseObject(textObjStr);
				try {
					imGroupMsgEntity.setMsgContent(EmojiConvertUtil.emojiConvert(text.getString("Text")));
				} catch (UnsupportedEncodingException e) {
					log.error("----测试环境---群组消息 emoji表情转换失败!{}", e);
				}
			}
			imGroupMsgEntity.setMsgType("TIMTextElem");
		} else if ("PICTURE".equalsIgnoreCase(msgType)) {
			imGroupMsgEntity.setMsgContent(extVo.getAttacheUrl());
			imGroupMsgEntity.setMsgType("TIMImageElem");
		}else{
			log.info("----测试环境---群组消息 	msgType > {} >>>>> is not Definition! completed!", msgType);
			return;
		}
		// apiMsgId is left unset when the callback carries no MsgSeq.
		if (apiMsgId != null) {
			imGroupMsgEntity.setApiMsgId(String.valueOf(apiMsgId));
		}
		imGroupMsgEntity.setClientMsgId(clientMsgId);
		//设置时间戳
		if(sendMsgTime != null){
			imGroupMsgEntity.setTimeStamp(sendMsgTime);
			imGroupMsgEntity.setMsgTime(DateUtils.longToStrDate("yyyy-MM-dd HH:mm:ss", sendMsgTime * 1000L));
		}else{
			// Without a callback time, the current time is used in both seconds and formatted
			// form.
			imGroupMsgEntity.setTimeStamp(DateUtils.getSecondTimestamp(DateUtils.getCurrentDate()));
			imGroupMsgEntity.setMsgTime(DateUtils.getCurrentDateToString());
		}
		imGroupMsgEntity.setOptPlatform(optPlatform);
		// The group id comes from the session, not from the callback.
		imGroupMsgEntity.setGroupId(session.getGroupId());
		imGroupMsgEntity.setSenderId(fAccount.getId());
		imGroupMsgEntity.setSessionId(session.getId());
		//7.保存信息此处时间戳应有推送时间戳
		groupMsgRepository.saveAndFlush(imGroupMsgEntity);
		log.info(">>>>>>----测试环境---群组消息保存成功: " + imGroupMsgEntity.getId());
	}


	/**
	 * 方 法 名: msgProToDev
	 * 功 能： 将消息转发到开发环境IM
	 */
	private void msgProToDev(TestIMTencentCallBackReqVO reqVO, String pushType, String busiCode) {
		//业务对应接口转发值
		IMBusiPushConfigEntity configEntity = pushConfigRepository.findByPushTypeAndBusiCode(pushType, busiCode);
		// Forwarding happens only when a config row exists for this pushType and busiCode and its
		// status equals ON.
		if (null == configEntity || !BusiPushStatusEnum.ON.getValue().equals(configEntity.getStatus())) {
			return;
		}
		// The target is domain, then "/cloud", then uri; domain "D" with uri "/u" gives
		// "D/cloud/u".
		String url = configEntity.getDomain() + "/cloud" + configEntity.getUri();
		log.info("消息转至开发环境IM,请求params:{}", JSON.toJSONString(reqVO));
		// The whole callback payload is forwarded unchanged as a JSON object; the response is only
		// logged.
		JSONObject object = JSONObject.parseObject(JSON.toJSONString(reqVO));
		String result = RestTemplateUtils.post(url, object, MediaType.APPLICATION_JSON_UTF8);
		log.info("消息转发至开发环境IM服务器 响应={}", result);
	}

	/**
	 * 方 法 名: getSessionInfo
	 * 功 能： 批量通过会话号查询session
	 *
	 */
	public BaseResponse<List<IMSessionRespVo>> getSessionInfo(IMSessionReqVo reqVO) {
		// Treatment ids and the date range go straight to the mapper, and the result is always
		// wrapped as a success response.
		List<IMSessionRespVo> data = imSessionMapper.getSessionInfo(reqVO.getTreatmentIds(), reqVO.getStartDate(), reqVO.getEndDate());
		return BaseResponse.success(data);
	}

}
