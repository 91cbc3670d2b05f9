/*
 * Reads single-chat and group chat history, latest messages and group membership with hand-built
 * SQL run through JdbcTemplate. Each method appends SQL fragments to a StringBuilder and pushes
 * each bound value onto a parallel list in the same order as its ? placeholders, so a filter's
 * fragment and its value must be added together. Session ids arrive as comma-separated text and
 * are expanded into IN placeholders by appendInPlaceholders. Results are mapped by
 * BeanPropertyRowMapper onto result objects by column label, and paging is appended as a literal
 * MySQL-style limit offset,count.
 */
package com.lordeza.im.repository.dao.impl;

import com.lordeza.im.pojo.bo.IMQueryMsgParamsBO;
import com.lordeza.im.pojo.bo.IMSingleMsgResultBO;
import com.lordeza.im.pojo.bo.QueryImNoReadMsgParamsBO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMGroupMemberVO;
import com.lordeza.im.repository.dao.IMMsgDao;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class IMMsgDaoImpl implements IMMsgDao {
	
    Logger logger = LoggerFactory.getLogger(IMMsgDaoImpl.class);

    @Autowired
    private JdbcTemplate jdbcTemplate;
    /**
     * Padded with spaces so the concatenation reads " limit offset,size" after the preceding
     * clause.
     */
    private static final String LIMIT = " limit ";

    /**
     * Single-chat history for the given sessions: messages with status 0, optionally limited to
     * those addressed to one account and to a msg_time range, sorted by time and paged.
     */
    @Override
    public List<IMSingleMsgResultBO> querySingleMsg(IMQueryMsgParamsBO paramsBO) {
            StringBuilder sqlBuilder = new StringBuilder();
            List<Object> params = new ArrayList<>();
            // Aliases match the result object's property names so BeanPropertyRowMapper can fill
            // them.
            sqlBuilder.append(" select DISTINCT  bean.id,bean.api_msg_id as apiMsgId,bean.time_stamp as timeStamp,bean.session_id as sessionId,");
            sqlBuilder.append(" bean.client_msg_id as clientMsgId, bean.msg_time as msgTime, bean.duration as duration ,bean.message as msgContent, ");
            sqlBuilder.append(" bean.msg_type as msgType ,bean.status , sender.sdk_account as sendSdkAccount,receiver.sdk_account as receSdkAccount,");
            sqlBuilder.append(" sess.treatment_id as appointmentId,sender.from_nick as sendFromNick,sess.business_code as businessCode ");
            sqlBuilder.append(" from im_message  bean ");
            sqlBuilder.append(" left join im_account sender on sender.id = bean.sender_id ");
            sqlBuilder.append(" left join im_account receiver on receiver.id = bean.receiver_id ");
            sqlBuilder.append(" left join im_session sess on sess.id = bean.session_id ");
            // One message can have several relation rows, which multiplies result rows; DISTINCT
            // and the GROUP BY on bean.id collapse them back to one per message.
            sqlBuilder.append(" left join im_single_msg_relation msgrelation on msgrelation.single_msg_id = bean.id ");
            sqlBuilder.append(" where bean.session_id in (");
            // For example, session ids "12, 'a7',," become "?,?" with params [12, a7].
            appendInPlaceholders(sqlBuilder, params, paramsBO.getSessionIds());
            sqlBuilder.append(" ) ");
            sqlBuilder.append(" and bean.status = 0 ");
            if (StringUtils.isNotBlank(paramsBO.getAccountId())) {
                // A message with no relation row comes out of the left join with a null
                // receiver_id and is kept, as is one whose relation names this account.
                sqlBuilder.append(" and (msgrelation.receiver_id is null or msgrelation.receiver_id = ?) ");
                params.add(paramsBO.getAccountId());
            }

            if (StringUtils.isNotBlank(paramsBO.getStartDate())) {
                sqlBuilder.append(" and bean.msg_time >= ?");
                params.add(paramsBO.getStartDate());
            }
            if (StringUtils.isNotBlank(paramsBO.getEndDate())) {
                sqlBuilder.append(" and bean.msg_time <= ?");
                params.add(paramsBO.getEndDate());
            }
            sqlBuilder.append("  GROUP BY bean.id ");
            // only a plain sort direction is accepted, anything else falls back to DESC
            if("ASC".equalsIgnoreCase(StringUtils.trim(paramsBO.getSortOrder()))){
            	sqlBuilder.append(" order by bean.msg_time ASC");
            }else{
            	sqlBuilder.append(" order by bean.msg_time DESC");
            }
            
            // Page is zero-based here: page 2 with pageSize 20 gives offset 40 and " limit 40,20".
            // A null page or pageSize throws NullPointerException when unboxed.
            Integer page = paramsBO.getPage();
            Integer pageSize = paramsBO.getPageSize();
            Integer offset = page * pageSize;
            sqlBuilder.append(LIMIT + offset + "," + pageSize);
            // The logged SQL still shows ? placeholders, not the bound values.
            logger.info("查询单聊历史消息 selectSql= {} ", sqlBuilder.toString());
            return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMSingleMsgResultBO>(IMSingleMsgResultBO.class));
    }

    /**
     * 根据会话id 查询该会话下的历史消息
     *
     * @param paramsBO
     * @return
     */
    @Override
    public List<IMSingleMsgResultBO> queryGroupMsg(IMQueryMsgParamsBO paramsBO) {
        // Group chat history for the given sessions, filtered and paged like the single-chat query
        // but with no status condition.
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();
        // Unaliased snake_case columns such as client_msg_id still map, because
        // BeanPropertyRowMapper also matches underscored names to camelCase properties.
        sqlBuilder.append(" select DISTINCT msg.id,msg.client_msg_id,msg.time_stamp,msg.session_id, ");
        sqlBuilder.append(" msg.api_msg_id,msg.msg_time,msg.duration,msg.group_id,msg.msg_content,msg.msg_type, ");
        sqlBuilder.append(" sender.sdk_account as sendSdkAccount,sender.from_nick as sendFromNick, ");
        sqlBuilder.append(" receive.sdk_account as receSdkAccount,sess.treatment_id as appointmentId,sess.business_code as businessCode  ");
        sqlBuilder.append("  from im_group_msg msg ");
        sqlBuilder.append("  left join im_group_msg_relation msgPo on msgPo.group_msg_id = msg.id  ");
        sqlBuilder.append("  left join im_account sender on sender.id = msg.sender_id");
        // The receiver comes from the relation row, so a message with several relation rows yields
        // several joined rows until the GROUP BY on msg.id.
        sqlBuilder.append("  left join im_account receive on msgPo.receiver_id = receive.id");
        sqlBuilder.append("  left join im_session sess on msg.session_id = sess.id ");
        sqlBuilder.append(" where msg.session_id in (");
        appendInPlaceholders(sqlBuilder, params, paramsBO.getSessionIds());
        sqlBuilder.append(") ");
        if (StringUtils.isNotBlank(paramsBO.getAccountId())) {
            sqlBuilder.append(" and ( msgPo.receiver_id is null  or msgPo.receiver_id = ?)");
            params.add(paramsBO.getAccountId());
        }
        if (StringUtils.isNotBlank(paramsBO.getStartDate())) {
            sqlBuilder.append(" and msg.msg_time >= ?");
            params.add(paramsBO.getStartDate());
        }
        if (StringUtils.isNotBlank(paramsBO.getEndDate())) {
            sqlBuilder.append(" and msg.msg_time <= ?");
            params.add(paramsBO.getEndDate());
        }
        sqlBuilder.append(" GROUP BY msg.id ");
        // only a plain sort direction is accepted, anything else falls back to DESC
        if("ASC".equalsIgnoreCase(StringUtils.trim(paramsBO.getSortOrder()))){
        	sqlBuilder.append(" order by msg.msg_time ASC");
        }else {
        	sqlBuilder.append(" order by msg.msg_time DESC");
        }
        
        // Same zero-based paging as the single-chat query: page 0 with pageSize 10 gives " limit
        // 0,10".
        Integer page = paramsBO.getPage();
        Integer pageSize = paramsBO.getPageSize();
        Integer offset = page * pageSize;
        sqlBuilder.append(LIMIT + offset + "," + pageSize);
        logger.info("查询群聊历史消息 sql= {} ", sqlBuilder.toString());
        return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMSingleMsgResultBO>(IMSingleMsgResultBO.class));
    }

    /**
     * Latest group messages for one account, found from sdkAccount plus appCode, across every
     * session it is a member of. Params are bound in the order sdkAccount, appCode, optional
     * startDate, sdkAccount, appCode, matching the placeholders below.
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
        sqlBuilder.append(" left join im_session sess on msg.session_id = sess.id");
        sqlBuilder.append("  where  msg.session_id in (");
        sqlBuilder.append("  SELECT sx.id FROM im_session sx");
        sqlBuilder.append("  WHERE sx.id in (");
        sqlBuilder.append("   SELECT DISTINCT mx.session_id FROM im_member mx");
        // These = subqueries must yield at most one row: two accounts sharing an sdk_account in
        // one app, or two apps sharing an app_code, make the database reject the statement.
        sqlBuilder.append(" WHERE mx.account_id = (");
        sqlBuilder.append(" SELECT bean.id  FROM im_account bean");
        sqlBuilder.append(" WHERE 1=1 AND bean.sdk_account = ?");
        params.add(paramsBO.getSdkAccount());
        sqlBuilder.append(" AND bean.app_id = (");
        sqlBuilder.append(" SELECT app.id FROM im_application app ");
        sqlBuilder.append(" WHERE app.app_code = ?");
        params.add(paramsBO.getAppCode());
        sqlBuilder.append(")");
        sqlBuilder.append(")");
        sqlBuilder.append(" GROUP BY mx.session_id");
        sqlBuilder.append(")");
        sqlBuilder.append(")");
        // isNotEmpty rather than isNotBlank, so a whitespace-only start date is still bound as a
        // filter value and also stops the limit 1 below.
        if (StringUtils.isNotEmpty(paramsBO.getStartDate())) {
            // Strictly greater, so a message exactly at startDate is excluded.
            sqlBuilder.append(" and msg.msg_time > ?");
            params.add(paramsBO.getStartDate());
        }
        // The account lookup is repeated here, so its two values are pushed onto params a second
        // time; keeps messages sent to this account or with no relation row.
        sqlBuilder.append(" AND (msgPo.receiver_id = (");
        sqlBuilder.append(" SELECT bean.id  FROM im_account bean");
        sqlBuilder.append(" WHERE 1=1 AND bean.sdk_account = ?");
        params.add(paramsBO.getSdkAccount());
        sqlBuilder.append(" AND bean.app_id = (");
        sqlBuilder.append(" SELECT app.id FROM im_application app ");
        sqlBuilder.append(" WHERE app.app_code = ?");
        params.add(paramsBO.getAppCode());
        sqlBuilder.append(")");
        sqlBuilder.append(")");
        sqlBuilder.append(" OR msgPo.receiver_id IS NULL)");
        sqlBuilder.append(" ORDER BY msg.msg_time DESC ");
        // Without a start date only the single newest message is returned; with one, every message
        // after it comes back newest first.
        if (StringUtils.isEmpty(paramsBO.getStartDate())) {
            sqlBuilder.append(" limit 1");
        }
        return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMSingleMsgResultBO>(IMSingleMsgResultBO.class));
    }

    /**
     * 查询改handle 的群成员
     *
     * @param reqVO
     * @return
     */
    @Override
    public List<IMGroupMemberVO> groupMember(IMGroupMemberReqVO reqVO) {
        // Members of group sessions joined through im_member to im_account, excluding sessions
        // whose group_die is '2'; IFNULL turns a NULL group_die into an empty string so those
        // sessions are kept rather than dropped by the comparison.
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();
        sqlBuilder.append("  select DISTINCT ia.user_id as userId , \n" +
                "ia.sdk_account as sdkAccount, \n" +
                "ia.from_nick as fromNick, \n" +
                "ia.head_url as headUrl, ise.create_user  as createUser,ise.treatment_id  as  treatmentId, ise.room_num as roomNum ");
        sqlBuilder.append(" from im_session ise,im_member im,im_account ia ");
        sqlBuilder.append(" where ise.id=im.session_id and im.account_id=ia.id and IFNULL(ise.group_die,'') <> '2' ");
        // With neither groupId nor roomNum given, members of all such sessions are listed.
        if (StringUtils.isNotBlank(reqVO.getGroupId())) {
            sqlBuilder.append(" and ise.group_id= ?");
            params.add(reqVO.getGroupId());
        }
        
        if(null != reqVO.getRoomNum()){
        	sqlBuilder.append(" and ise.room_num= ?");
            params.add(reqVO.getRoomNum());
        }
        
        sqlBuilder.append(" order by ia.create_date_time DESC");
        
        /**分页处理**/
        Integer page = reqVO.getPage()-1;
        // Unlike the history queries, page is one-based: page 3 with pageSize 10 becomes offset
        // 20, " limit 20,10". Page must be at least 1 for a non-negative offset.
        Integer pageSize = reqVO.getPageSize();
        Integer offset = page * pageSize;
        sqlBuilder.append(LIMIT + offset + "," + pageSize);
        logger.info("查询群组成员 sql= {} ", sqlBuilder.toString());
        return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMGroupMemberVO>(IMGroupMemberVO.class));
    }

    /**
     * Group sessions of type 2 with business code 'ptlt' that are not marked group_die '2',
     * optionally limited to those the given user belongs to; a blank userId lists all of them. No
     * ordering or paging is applied.
     */
    @Override
    public List<IMGroupListVO> groupList(String userId) {
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();
        sqlBuilder.append(" select DISTINCT ise.group_id groupId, ise.group_name groupName,   ise.group_logo groupLogo,ise.room_num roomNum " +
        		"  from im_session ise,im_member im,im_account ia " +
        		"  where ise.id=im.session_id and im.account_id=ia.id " +
        		"  and ise.type=2 and business_code='ptlt' and IFNULL(ise.group_die,'') <> '2' ");
        if (StringUtils.isNotBlank(userId)) {
            sqlBuilder.append(" and ia.user_id=?");
            params.add(userId);
        }
        logger.info("群组列表 sql= {} ", sqlBuilder.toString());
        return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMGroupListVO>(IMGroupListVO.class));
    }

    /**
     * Single-chat messages with status 0 in the listed sessions received by the account identified
     * by sdkAccount and appCode. With a startDate, all messages strictly after it; without one,
     * only the newest.
     */
    @Override
    public List<IMSingleMsgResultBO> querySingleImNoReadMsg(QueryImNoReadMsgParamsBO paramsBO) {
        // Messages are matched on the message row's own receiver_id, so no relation table is
        // joined here.
        StringBuilder sqlBuilder = new StringBuilder();
        List<Object> params = new ArrayList<>();
        sqlBuilder.append(" select DISTINCT  bean.id,bean.api_msg_id as apiMsgId,bean.time_stamp as timeStamp,bean.session_id as sessionId,");
        sqlBuilder.append(" bean.client_msg_id as clientMsgId, bean.msg_time as msgTime, bean.duration as duration ,bean.message as msgContent, ");
        sqlBuilder.append(" bean.msg_type as msgType ,bean.status , sender.sdk_account as sendSdkAccount,receiver.sdk_account as receSdkAccount,");
        sqlBuilder.append(" sess.treatment_id as appointmentId,sender.from_nick as sendFromNick,sess.business_code as businessCode ");
        sqlBuilder.append(" from im_message  bean ");
        sqlBuilder.append(" left join im_account sender on sender.id = bean.sender_id ");
        sqlBuilder.append(" left join im_account receiver on receiver.id = bean.receiver_id ");
        sqlBuilder.append(" left join im_session sess on sess.id = bean.session_id ");
        sqlBuilder.append(" where bean.session_id in (");
        appendInPlaceholders(sqlBuilder, params, paramsBO.getSessionIds());
        sqlBuilder.append(" ) ");
        sqlBuilder.append(" and bean.status = 0 ");
        // If no account matches sdkAccount and appCode, the subquery yields NULL and the
        // comparison matches no row, so the result is empty.
        sqlBuilder.append(" AND bean.receiver_id = (");
        sqlBuilder.append(" SELECT acc.id  FROM im_account acc");
        sqlBuilder.append(" WHERE acc.sdk_account = ?");
        params.add(paramsBO.getSdkAccount());
        sqlBuilder.append(" AND acc.app_id = (");
        sqlBuilder.append(" SELECT app.id FROM im_application app ");
        sqlBuilder.append(" WHERE app.app_code = ?");
        params.add(paramsBO.getAppCode());
        sqlBuilder.append(")");
        sqlBuilder.append(")");
        if (StringUtils.isNotEmpty(paramsBO.getStartDate())) {
            sqlBuilder.append(" and bean.msg_time > ?");
            params.add(paramsBO.getStartDate());
        }
        sqlBuilder.append(" ORDER BY bean.msg_time DESC ");
        // Like the group version, an empty start date limits the result to the newest message.
        if (StringUtils.isEmpty(paramsBO.getStartDate())) {
            sqlBuilder.append(" limit 1");
        }
        logger.info("查询单聊最新消息 sql= {} ", sqlBuilder.toString());
        return jdbcTemplate.query(sqlBuilder.toString(), params.toArray(), new BeanPropertyRowMapper<IMSingleMsgResultBO>(IMSingleMsgResultBO.class));
    }

    /**
     * 将逗号分隔的 id 列表转换为 IN 子句占位符并加入参数
     */
    private static void appendInPlaceholders(StringBuilder sqlBuilder, List<Object> params, Object ids) {
        // ids is turned into text with String.valueOf and split on commas; StringUtils.split drops
        // empty tokens, so ",," adds nothing.
        String[] parts = StringUtils.split(ids == null ? "" : String.valueOf(ids), ',');
        int count = 0;
        if (parts != null) {
            for (String part : parts) {
                // Trims whitespace then strips surrounding quotes: " 'a7' " becomes a7, and "''"
                // becomes empty and is skipped.
                String id = StringUtils.strip(StringUtils.trim(part), "'\"");
                if (StringUtils.isEmpty(id)) {
                    continue;
                }
                sqlBuilder.append(count == 0 ? "?" : ",?");
                params.add(id);
                count++;
            }
        }
        // With no usable id the clause becomes "in (NULL)", which keeps the SQL valid and matches
        // no row, so the query returns an empty list.
        if (count == 0) {
            sqlBuilder.append("NULL");
        }
    }
}
