/*
 * Declares the group-chat HTTP contract under /imgroup: creating and destroying groups, changing
 * membership and speaking rights, listing members and a user's groups, and changing a group's name
 * or logo. Each endpoint except groupList is a POST that reads one VO from the JSON body;
 * groupList is a GET that takes userId from the query string. All return BaseResponse. Creation,
 * member lookup and listing return typed data, the name/logo update and destroy return a Boolean,
 * and the member and speaking-right changes return an untyped Object.
 */
package com.lordeza.im;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.pojo.IMGroupDestroyVO;
import com.lordeza.im.pojo.vo.IMChangeMemberReqVO;
import com.lordeza.im.pojo.vo.IMCreatGroupReqVO;
import com.lordeza.im.pojo.vo.IMCreateGroupRspVO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberManagerVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMOptSpeakReqVO;

import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * @desc 群组相关API
 */
@RequestMapping("/imgroup")
public interface IMGroupApi {

    @ApiOperation(value = "创建群组",httpMethod = "POST",notes = "创建群组")
    @ApiImplicitParam(name = "reqVO", value = "创建群组", required = true, dataType = "IMCreatGroupReqVO")
    @RequestMapping(value = "/creatGroup", method = RequestMethod.POST)
    BaseResponse<IMCreateGroupRspVO> creatGroup(@RequestBody IMCreatGroupReqVO reqVO);

    @ApiOperation(value = "群组成员变更",httpMethod = "POST",notes = "群组成员变更")
    @ApiImplicitParam(name = "reqVO", value = "群组成员变更", required = true, dataType = "IMChangeMemberReqVO")
    @RequestMapping(value = "/optMember", method = RequestMethod.POST)
    BaseResponse<Object> optMember(@RequestBody IMChangeMemberReqVO reqVO);

    @ApiOperation(value = "成员发言权限变更",httpMethod = "POST",notes = "成员发言权限变更")
    @ApiImplicitParam(name = "reqVO", value = "成员发言权限变更", required = true, dataType = "IMOptSpeakReqVO")
    @RequestMapping(value = "/optAuth", method = RequestMethod.POST)
    BaseResponse<Object> optAuth(@RequestBody IMOptSpeakReqVO reqVO);


    @ApiOperation(value = "群组成员",httpMethod = "POST",notes = "群组成员")
    @ApiImplicitParam(name = "reqVO", value = "获取群组成员", required = true,dataType = "IMCreateGroupRspVO")
    @RequestMapping(value = "/groupMember", method = RequestMethod.POST)
    BaseResponse<IMGroupMemberManagerVO> groupMember(@RequestBody IMGroupMemberReqVO reqVO);


    /**
     * userId is a required query parameter, because required defaults to true. Spring rejects a
     * request without it with a 400 before the handler runs.
     */
    @ApiOperation(value = "群组列表（ptlt群聊）",httpMethod = "GET",notes = "群组列表（ptlt群聊）")
    @ApiImplicitParams({@ApiImplicitParam(name = "userId",value = "用户id",dataType ="String",paramType ="query",required = true)})
    @RequestMapping(value = "/groupList", method = RequestMethod.GET)
    BaseResponse<List<IMGroupListVO>> groupList(@RequestParam(value ="userId") String userId);


    /**
     * IMGroupListVO serves as both the list element and this update's request body. Any field
     * added to it for listing is therefore also accepted as input here.
     */
    @ApiOperation(value = "修改群名称或logo" ,httpMethod = "POST",notes = "修改群名称或logo")
    @ApiImplicitParam(name = "reqVO", value = "修改群名称或logo", required = true, dataType = "imGroupListVO")
    @RequestMapping(value = "/updateGroupLogoAndName", method = RequestMethod.POST)
    BaseResponse<Boolean> updateGroupLogoAndName(@RequestBody IMGroupListVO reqVO);

    @ApiOperation(value = "解散群聊", httpMethod = "POST", notes = "解散群聊")
    @ApiImplicitParam(name = "reqVO", value = "解散群组", required = true, dataType = "imGroupDestroyVO")
    @RequestMapping(value = "/destroyGroup", method = RequestMethod.POST)
    BaseResponse<Boolean> destroyGroup(@RequestBody IMGroupDestroyVO reqVO);
}
