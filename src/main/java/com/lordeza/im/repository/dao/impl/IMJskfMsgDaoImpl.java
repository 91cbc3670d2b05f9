/*
 * Reads chat data through Spring's JdbcTemplate by assembling SQL text in a StringBuilder while
 * collecting values for the ? placeholders in a parallel list. Each method appends a placeholder
 * and adds its value in the same step, so the list order always matches the placeholder order.
 * Rows are mapped to result beans by column name with BeanPropertyRowMapper. The history and
 * member queries end with a MySQL-style "limit offset,count" clause computed from the request's
 * page fields. The latest-message query instead resolves the caller's account from its sdk account
 * and app code inside nested subqueries.
 */
package com.lordeza.im.repository.dao.impl;

import com.lordeza.im.pojo.bo.IMQueryMsgParamsBO;
import com.lordeza.im.pojo.bo.IMSingleMsgResultBO;
import com.lordeza.im.pojo.bo.QueryImNoReadMsgParamsBO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMGroupMemberVO;
import com.lordeza.im.repository.dao.IMJskfMsgDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

/**
 * 
 * <p>
 * 描述：群/单聊消息 DAO 实现
 * </p>
 *
 */
@Service
public class IMJskfMsgDaoImpl implements IMJskfMsgDao{
	/**
	 * Each history, member and list query logs its full SQL; bound values appear only as ? in the
	 * log.
	 */
	Logger logger = LoggerFactory.getLogger(IMJskfMsgDaoImpl.class);
	@Autowired
	private JdbcTemplate jdbcTemplate;
	/**
	 * The spaces on both sides let the constant be concatenated directly after the ORDER BY clause
	 * and before the numbers.
	 */
	private static final String LIMIT = " limit ";

	
	
	/**
	 * Returns one page of single-chat messages with status 0 from the given sessions, along with
	 * sender and receiver accounts and session data; results are newest first unless ascending
	 * order is requested.
	 */
	@Override
	public List<IMSingleMsgResultBO> querySingleMsg(IMQueryMsgParamsBO paramsBO) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append(" select DISTINCT  bean.id,bean.api_msg_id as apiMsgId,bean.time_stamp as timeStamp,bean.session_id as sessionId,");
		sqlBuilder.append(" bean.client_msg_id as clientMsgId, bean.msg_time as msgTime, bean.duration as duration ,bean.message as msgContent, ");
		sqlBuilder.append(" bean.msg_type as msgType ,bean.status , sender.sdk_account as sendSdkAccount,receiver.sdk_account as receSdkAccount,");
		sqlBuilder.append(" sess.treatment_id as appointmentId,sender.from_nick as sendFromNick,sess.business_code as businessCode ");
		sqlBuilder.append(" from im_message_jskf  bean ");
		sqlBuilder.append(" left join im_account sender on sender.id = bean.sender_id ");
		sqlBuilder.append(" left join im_account receiver on receiver.id = bean.receiver_id ");
		sqlBuilder.append(" left join im_session_jskf sess on sess.id = bean.session_id ");
		sqlBuilder.append(" left join im_single_msg_relation_jskf msgrelation on msgrelation.single_msg_id = bean.id ");
		// getSessionIds() is inserted as literal text inside IN (...), so it must already be a
		// valid SQL value list such as "3,7,9". A blank value produces "in ( )", which the
		// database rejects.
		sqlBuilder.append(" where bean.session_id in (");
		sqlBuilder.append(paramsBO.getSessionIds());
		sqlBuilder.append(" ) ");
		sqlBuilder.append(" and bean.status = 0 ");
		// The left join gives a null receiver_id when a message has no relation row. So messages
		// with no specific receiver are kept, as are messages addressed to this account.
		if(StringUtils.isNotBlank(paramsBO.getAccountId())) {
			sqlBuilder.append(" and (msgrelation.receiver_id is null or msgrelation.receiver_id = ?) ");
			params.add(paramsBO.getAccountId());
		}
		// Both date bounds are inclusive and optional, and each one adds a single placeholder
		// value in the order it appears in the SQL.
		if (StringUtils.isNotBlank(paramsBO.getStartDate())) {
			sqlBuilder.append(" and bean.msg_time >= ?");
			params.add(paramsBO.getStartDate());
		}
		if(StringUtils.isNotBlank(paramsBO.getEndDate())) {
			sqlBuilder.append(" and bean.msg_time <= ?");
			params.add(paramsBO.getEndDate());
		}
		// The relation join can repeat a message once per related receiver. Grouping by the
		// message id collapses those copies into one row.
		sqlBuilder.append("  GROUP BY bean.id ");

		// Only the fixed keywords ASC or DESC ever reach the SQL. For example, " asc " is trimmed
		// and matches ASC, while "up" or any other value falls back to DESC.
		if(StringUtils.isNotBlank(paramsBO.getSortOrder())) {
			sqlBuilder.append(" order by bean.msg_time " + ("ASC".equalsIgnoreCase(paramsBO.getSortOrder().trim()) ? "ASC" : "DESC"));
		}else{
			sqlBuilder.append(" order by bean.msg_time DESC");
		}
		// Page is zero-based here. With page 2 and pageSize 20 the offset is 40, giving "limit
		// 40,20". If either value is null, unboxing throws a NullPointerException.
		Integer page = paramsBO.getPage();
		Integer pageSize = paramsBO.getPageSize();
		Integer offset = page * pageSize;
		sqlBuilder.append(LIMIT + offset + "," + pageSize);
		logger.info("查询单聊历史消息 selectSql= {} ",sqlBuilder.toString());
		// Aliased columns such as apiMsgId map straight to bean properties; BeanPropertyRowMapper
		// also matches underscored names like msg_time to camelCase properties.
		return jdbcTemplate.query(sqlBuilder.toString(),params.toArray(),new BeanPropertyRowMapper(IMSingleMsgResultBO.class));
	}

	/**
	 * Same shape as querySingleMsg, but reads im_group_msg with its receiver relation. The result
	 * columns are left unaliased and rely on the mapper's underscore-to-camelCase matching. Unlike
	 * querySingleMsg, it adds no status filter.
	 */
	@Override
	public List<IMSingleMsgResultBO> queryGroupMsg(IMQueryMsgParamsBO paramsBO) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append(" select DISTINCT msg.id,msg.client_msg_id,msg.time_stamp,msg.session_id, ");
		sqlBuilder.append(" msg.api_msg_id,msg.msg_time,msg.duration,msg.group_id,msg.msg_content,msg.msg_type, ");
		sqlBuilder.append(" sender.sdk_account as sendSdkAccount,sender.from_nick as sendFromNick, ");
		sqlBuilder.append(" receive.sdk_account as receSdkAccount,sess.treatment_id as appointmentId,sess.business_code as businessCode  ");
		sqlBuilder.append("  from im_group_msg msg ");
		sqlBuilder.append("  left join im_group_msg_relation msgPo on msgPo.group_msg_id = msg.id  ");
		sqlBuilder.append("  left join im_account sender on sender.id = msg.sender_id");
		sqlBuilder.append("  left join im_account receive on msgPo.receiver_id = receive.id");
		sqlBuilder.append("  left join im_session_jskf sess on msg.session_id = sess.id ");
		sqlBuilder.append(" where msg.session_id in (");
		sqlBuilder.append(paramsBO.getSessionIds());
		sqlBuilder.append(") ");
		// The null check keeps group messages with no specific receiver as well as those addressed
		// to the given account.
		if(StringUtils.isNotBlank(paramsBO.getAccountId())) {
			sqlBuilder.append(" and ( msgPo.receiver_id is null  or msgPo.receiver_id = ?)");
			params.add(paramsBO.getAccountId());
		}
		if (StringUtils.isNotBlank(paramsBO.getStartDate())) {
			sqlBuilder.append(" and msg.msg_time >= ?");
			params.add(paramsBO.getStartDate());

		}
		if(StringUtils.isNotBlank(paramsBO.getEndDate())) {
			sqlBuilder.append(" and msg.msg_time <= ?");
			params.add(paramsBO.getEndDate());
		}
		sqlBuilder.append(" GROUP BY msg.id ");

		if(StringUtils.isNotBlank(paramsBO.getSortOrder())) {
			sqlBuilder.append(" order by msg.msg_time " + ("ASC".equalsIgnoreCase(paramsBO.getSortOrder().trim()) ? "ASC" : "DESC"));
		}else{
			sqlBuilder.append(" order by msg.msg_time DESC");
		}

		// This uses the same zero-based paging as querySingleMsg: page 0 and pageSize 10 give
		// "limit 0,10".
		Integer page = paramsBO.getPage();
		Integer pageSize = paramsBO.getPageSize();
		Integer offset = page * pageSize;

		sqlBuilder.append(LIMIT + offset + "," + pageSize);
		logger.info("查询群聊历史消息 sql= {} ",sqlBuilder.toString());
		return jdbcTemplate.query(sqlBuilder.toString(),params.toArray(),new BeanPropertyRowMapper(IMSingleMsgResultBO.class));
	}

	/**
	 * Finds group messages in every session the caller belongs to, with the caller identified by
	 * sdk account and app code rather than by id. With a start date, it returns all newer
	 * messages; without one, it returns only the single newest message.
	 */
	@Override
	public List<IMSingleMsgResultBO> queryImNoReadMsg(QueryImNoReadMsgParamsBO paramsBO) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append(" select DISTINCT msg.id,msg.client_msg_id,msg.time_stamp,msg.session_id, ");
		sqlBuilder.append(" msg.api_msg_id,msg.msg_time,msg.duration,msg.group_id,msg.msg_content,msg.msg_type,");
		sqlBuilder.append(" sender.sdk_account as sendSdkAccount,sender.from_nick as sendFromNick,");
		sqlBuilder.append(" receive.sdk_account as receSdkAccount,sess.treatment_id as appointmentId ");
		sqlBuilder.append(" from im_group_msg msg ");
		sqlBuilder.append(" left join im_group_msg_relation msgPo on msgPo.group_msg_id = msg.id");
		sqlBuilder.append(" left join im_account sender on sender.id = msg.sender_id ");
		sqlBuilder.append(" left join im_account receive on msgPo.receiver_id = receive.id ");
		sqlBuilder.append(" left join im_session_jskf sess on msg.session_id = sess.id");
		// The nested subqueries resolve the app id from the app code, the account id from the sdk
		// account and that app, and then the session ids where that account is a member. The
		// account lookup uses "=", so it must return at most one row or the database raises an
		// error.
		sqlBuilder.append("  where  msg.session_id in (");
		sqlBuilder.append("  SELECT sx.id FROM im_session_jskf sx");
		sqlBuilder.append("  WHERE sx.id in (");
		sqlBuilder.append("   SELECT DISTINCT mx.session_id FROM im_member_jskf mx");
		sqlBuilder.append(" WHERE mx.account_id = (");

		sqlBuilder.append(" SELECT bean.id" +"  FROM im_account bean");
		sqlBuilder.append(" WHERE 1=1 AND bean.sdk_account = ?");
		// The placeholder values are bound in this order: sdkAccount, appCode, the optional
		// startDate, then sdkAccount and appCode again for the receiver check below. Reordering
		// these appends would shift every binding.
		params.add(paramsBO.getSdkAccount());

		sqlBuilder.append(" AND bean.app_id = (");
		sqlBuilder.append(" SELECT app.id FROM im_application app ");
		sqlBuilder.append(" WHERE app.app_code = ?");
		params.add(paramsBO.getAppCode());
		sqlBuilder.append(")"); // for app_id

		sqlBuilder.append(")"); // for account_id

		sqlBuilder.append(" GROUP BY mx.session_id");
		sqlBuilder.append(")"); // for in session_id
		sqlBuilder.append(")"); // for session_id


		// The start date here is an exclusive lower bound (">"), unlike the inclusive ">=" in the
		// history queries.
		if(StringUtils.isNotEmpty(paramsBO.getStartDate())){
			sqlBuilder.append(" and msg.msg_time > ?");
			params.add(paramsBO.getStartDate());
		}

		// The same account lookup is repeated to keep only messages addressed to the caller or to
		// no specific receiver.
		sqlBuilder.append(" AND (msgPo.receiver_id = (");

		sqlBuilder.append(" SELECT bean.id" +"  FROM im_account bean");
		sqlBuilder.append(" WHERE 1=1 AND bean.sdk_account = ?");
		params.add(paramsBO.getSdkAccount());

		sqlBuilder.append(" AND bean.app_id = (");
		sqlBuilder.append(" SELECT app.id FROM im_application app ");
		sqlBuilder.append(" WHERE app.app_code = ?");
		params.add(paramsBO.getAppCode());
		sqlBuilder.append(")"); // for app_id

		sqlBuilder.append(")"); // for receiver_id
		sqlBuilder.append(" OR msgPo.receiver_id IS NULL)");

		sqlBuilder.append(" ORDER BY msg.msg_time DESC ");

		// without a start date only the latest message is returned
		if(StringUtils.isEmpty(paramsBO.getStartDate())){
			sqlBuilder.append(" limit 1");
		}

		// This query writes no log and uses no paging; the row count depends only on the
		// start-date rule.
		return jdbcTemplate.query(sqlBuilder.toString(),params.toArray(),new BeanPropertyRowMapper(IMSingleMsgResultBO.class));
	}

	/**
	 * Returns one page of member accounts for groups whose group_die is not '2', filtered by group
	 * id and/or room number when those are given. Members are listed by account creation time,
	 * newest first.
	 */
	@Override
	public List<IMGroupMemberVO> groupMember(IMGroupMemberReqVO reqVO) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();
		sqlBuilder.append("  select DISTINCT ia.user_id as userId , \n" +
				"ia.sdk_account as sdkAccount, \n" +
				"ia.from_nick as fromNick, \n" +
				"ia.head_url as headUrl, ise.create_user  as createUser,ise.treatment_id  as  treatmentId, ise.room_num as roomNum ");
		sqlBuilder.append(" from im_session_jskf ise,im_member_jskf im,im_account ia ");
		// IFNULL turns a null group_die into '' so those sessions are still included. Without it,
		// comparing null with '2' yields unknown and would drop them.
		sqlBuilder.append(" where ise.id=im.session_id and im.account_id=ia.id and IFNULL(ise.group_die,'') <> '2' ");
		if(StringUtils.isNotBlank(reqVO.getGroupId())) {
			sqlBuilder.append(" and ise.group_id= ?");
			params.add(reqVO.getGroupId());
		}
		// The room number is bound as its String form, so "ise.room_num = ?" compares against
		// text.
		if (null != reqVO.getRoomNum()) {
			sqlBuilder.append(" and ise.room_num= ?");
			params.add(String.valueOf(reqVO.getRoomNum()));
		}

		sqlBuilder.append(" order by ia.create_date_time DESC");


		// Unlike the history queries, page is one-based here: page 1 with pageSize 20 gives "limit
		// 0,20", while page 0 would give a negative offset.
		Integer page = reqVO.getPage() - 1 ;
		Integer pageSize = reqVO.getPageSize();
		Integer offset = page * pageSize;
		sqlBuilder.append(LIMIT + offset + "," + pageSize);
		logger.info("查询群组成员 sql= {} ",sqlBuilder.toString());
		return jdbcTemplate.query(sqlBuilder.toString(),params.toArray(),new BeanPropertyRowMapper(IMGroupMemberVO.class));
	}



	/**
	 * Lists the distinct groups of type 2 with business code 'ptlt' whose group_die is not '2',
	 * with no paging.
	 */
	@Override
	public List<IMGroupListVO> groupList(String userId) {
		StringBuilder sqlBuilder = new StringBuilder();
		List<Object> params = new ArrayList<>();

		sqlBuilder.append(" select DISTINCT ise.group_id groupId, ise.group_name groupName,   ise.group_logo groupLogo,ise.room_num roomNum  ");
		sqlBuilder.append(" from im_session_jskf ise,im_member_jskf im,im_account ia  ");
		sqlBuilder.append(" where ise.id=im.session_id and im.account_id=ia.id  ");
		sqlBuilder.append(" and ise.type=2 and business_code='ptlt' and IFNULL(ise.group_die,'') <> '2' ");
		// A blank userId adds no user filter, so the query returns every matching group rather
		// than none.
		if(StringUtils.isNotBlank(userId)) {
			sqlBuilder.append(" and ia.user_id=?");
			params.add(userId);
		}
		logger.info("群组列表 sql= {} ",sqlBuilder.toString());
		return jdbcTemplate.query(sqlBuilder.toString(),params.toArray(),new BeanPropertyRowMapper(IMGroupListVO.class));
	}
}
