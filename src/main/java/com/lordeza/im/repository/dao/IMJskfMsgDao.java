/*
 * Declares the query contract for chat message history, latest messages, group members and group
 * lists; the Spring JDBC class in this package implements it by building SQL against the jskf
 * session and member tables.
 */
package com.lordeza.im.repository.dao;

import com.lordeza.im.pojo.bo.IMQueryMsgParamsBO;
import com.lordeza.im.pojo.bo.IMSingleMsgResultBO;
import com.lordeza.im.pojo.bo.QueryImNoReadMsgParamsBO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMGroupMemberVO;

import java.util.List;

public interface IMJskfMsgDao {

	/**
	 * 查询单聊历史消息
	 */
	List<IMSingleMsgResultBO> querySingleMsg(IMQueryMsgParamsBO paramsBO);

	/**
	 * 查询群聊历史消息
	 */
	List<IMSingleMsgResultBO> queryGroupMsg(IMQueryMsgParamsBO paramsBO);

	/**
	 * 查询账号最新消息
	 */
	List<IMSingleMsgResultBO> queryImNoReadMsg(QueryImNoReadMsgParamsBO paramsBO);

	/**
	 * 查询群成员
	 */
	List<IMGroupMemberVO> groupMember(IMGroupMemberReqVO reqVO);

	/**
	 * 查询群列表
	 */
	List<IMGroupListVO> groupList(String userId);
}
