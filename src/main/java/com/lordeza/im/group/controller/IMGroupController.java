/*
 * Implements the group API by passing each call to the group service and returning its
 * BaseResponse directly. Create, member change and speaking-permission change first run bean
 * validation on the request body. On any error they return an error response built from the
 * collected messages, and the service is never called. The other four operations pass their input
 * on without checks.
 */
package com.lordeza.im.group.controller;

import com.tormeria.framework.response.BaseResponse;
import com.lordeza.im.IMGroupApi;
import com.lordeza.im.group.service.IMGroupService;
import com.lordeza.im.pojo.IMGroupDestroyVO;
import com.lordeza.im.pojo.bo.ValidationResultBO;
import com.lordeza.im.pojo.vo.IMChangeMemberReqVO;
import com.lordeza.im.pojo.vo.IMCreatGroupReqVO;
import com.lordeza.im.pojo.vo.IMCreateGroupRspVO;
import com.lordeza.im.pojo.vo.IMGroupListVO;
import com.lordeza.im.pojo.vo.IMGroupMemberManagerVO;
import com.lordeza.im.pojo.vo.IMGroupMemberReqVO;
import com.lordeza.im.pojo.vo.IMOptSpeakReqVO;
import com.lordeza.im.util.ParamsValidationUtils;

import io.swagger.annotations.ApiOperation;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * IM 群组相关api
 */
@RestController
public class IMGroupController implements IMGroupApi {

    @Autowired
    private IMGroupService imGroupService;

    @ApiOperation(value = "创建群组",
            httpMethod = "POST", notes = "创建群组")
    @Override
    public BaseResponse<IMCreateGroupRspVO> creatGroup(@RequestBody IMCreatGroupReqVO reqVO) {
        // Validation comes before the service call, so an invalid create request is turned away
        // here. The error response carries the result of getErrorMsg() turned into text with
        // toString().
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imGroupService.creatGroup(reqVO);
    }

    @ApiOperation(value = "群组成员变更",
            httpMethod = "POST", notes = "群组成员变更")
    @Override
    public BaseResponse<Object> optMember(@RequestBody IMChangeMemberReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imGroupService.optMember(reqVO);
    }

    @ApiOperation(value = "成员发言权限变更",
            httpMethod = "POST", notes = "成员发言权限变更")
    @Override
    public BaseResponse<Object> optAuth(@RequestBody IMOptSpeakReqVO reqVO) {
        ValidationResultBO validationResult = ParamsValidationUtils.validateEntity(reqVO);
        if(validationResult.isHasErrors()){
            return BaseResponse.error(validationResult.getErrorMsg().toString());
        }
        return imGroupService.optAuth(reqVO);
    }

    /**
     * Unlike create, member change and permission change, this runs no validation, so the service
     * gets the body exactly as bound.
     */
    @Override
    public BaseResponse<IMGroupMemberManagerVO> groupMember(@RequestBody IMGroupMemberReqVO reqVO) {
        return imGroupService.groupMember(reqVO);
    }

    @Override
    public BaseResponse<List<IMGroupListVO>> groupList(String userId) {
        return imGroupService.groupList(userId);
    }

    @Override
    public BaseResponse<Boolean> updateGroupLogoAndName(@RequestBody  IMGroupListVO imGroupListVO) {
        return imGroupService.updateGroupLogoAndName(imGroupListVO);
    }

    /**
     * The destroy request goes to the service without any checks in this controller.
     */
    @Override
    public BaseResponse<Boolean> destroyGroup(@RequestBody IMGroupDestroyVO imGroupDestroyVO) {
        return imGroupService.destroyGroup(imGroupDestroyVO);
    }
}
