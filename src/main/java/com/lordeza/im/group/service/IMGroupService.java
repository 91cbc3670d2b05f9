package com.lordeza.im.group.service;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.IMGroupDestroyVO;
import com.lordeza.im.pojo.dto.AutoGenerationStreamidDTO;
import com.lordeza.im.pojo.vo.IMChangeMemberReqVO;
import com.lordeza.im.pojo.vo.IMCreatGroupReqVO;
import com.lordeza.im.pojo.vo.IMCreateGroupRspVO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberManagerVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMOptSpeakReqVO;

import java.util.List;

/**
 * Group operations of the IM layer. Every method except autoGenerationStreamid wraps its result in
 * BaseResponse, so callers read success from the response rather than from a bare return value.
 * optMember handles both adding and removing members in one call.
 */
public interface IMGroupService {


	/**
	 * 拉群接口
	 * @param reqVO
	 * @return
	 */
	BaseResponse<IMCreateGroupRspVO> creatGroup(IMCreatGroupReqVO reqVO);


	/**
	 * 加入群成员，解散群成员
	 * @param reqVO
	 * @return
	 */
	BaseResponse<Object> optMember(IMChangeMemberReqVO reqVO);


	/**
	 * 禁言
	 * @param reqVO
	 * @return
	 */
	BaseResponse<Object> optAuth(IMOptSpeakReqVO reqVO);


	/**
	 * 生成streamId
	 * @param dto
	 * @return
	 */
	String autoGenerationStreamid(AutoGenerationStreamidDTO dto);

	/**
	 * 返回群成员
	 * @param reqVO
	 * @return
	 */
	BaseResponse<IMGroupMemberManagerVO> groupMember(IMGroupMemberReqVO reqVO);


	/**
	 * 返回群列表
	 * @param userId
	 * @return
	 */
	public BaseResponse<List<IMGroupListVO>> groupList(String userId);


	/**
	 * 根据groupId 更新群名称和群logo
	 * @param reqVO
	 * @return
	 */
	BaseResponse<Boolean> updateGroupLogoAndName(IMGroupListVO reqVO);

	/**
	 * 解散群
	 */
	BaseResponse<Boolean> destroyGroup(IMGroupDestroyVO imGroupDestroyVO);
}
