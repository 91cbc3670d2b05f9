/*
 * Holds a group-creation response read from JSON. It keeps the common fields it inherits from
 * TencentBaseRsp and adds the new group's id, bound from the GroupId key.
 */
package com.lordeza.im.group.vo.creatgroup;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.lordeza.im.pojo.bo.TencentBaseRsp;

public class IMCreatGroupRspVO extends TencentBaseRsp {

	@JsonProperty("GroupId")
	private String groupId;

	/**
	 * Both accessors are hidden from Jackson, so the property is bound through the annotated field
	 * under the key GroupId.
	 */
	@JsonIgnore
	public String getGroupId() {
		return groupId;
	}

	@JsonIgnore
	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String toString() {
		return "IMCreatGroupRspVO{" +
				"groupId='" + groupId + '\'' +
				'}';
	}
}
