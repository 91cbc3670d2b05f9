/*
 * MyBatis mapper for media-processing records: insert, delete, update and load by integer id,
 * offset-based paging with a count, and single-record lookups by file id, optionally narrowed by
 * type.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.ImMediaProcessEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImMediaProcessMapper {

	public int insert(ImMediaProcessEntity mediaProcess);

	public int delete(int id);

	public int update(ImMediaProcessEntity mediaProcess);

	public ImMediaProcessEntity load(int id);

	public List<ImMediaProcessEntity> pageList(int offset,int pagesize);

	/**
	 * Takes the same offset and page size arguments as pageList.
	 */
	public int pageListCount(int offset, int pagesize);

	public ImMediaProcessEntity selectByFileIdAndType(String fileId,Short type);

    public ImMediaProcessEntity selectByFileId(String fileId);
}
