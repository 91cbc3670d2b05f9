package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImMediaProcessEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImMediaProcessMapper {

	public int insert(ImMediaProcessEntity mediaProcess);

	public int delete(int userId);

	public int update(ImMediaProcessEntity mediaProcess);

	public ImMediaProcessEntity load(int userId);

	public List<ImMediaProcessEntity> pageList(int offset,int pagesize);

	public int pageListCount(int offset, int pagesize);

	public ImMediaProcessEntity selectByFileIdAndType(String taskId,Short event);

    public ImMediaProcessEntity selectByFileId(String taskId);
}
