/*
 * Repository for IMMixtedFlowEntity rows, adding a native SQL lookup that returns all rows whose
 * file_id column equals the argument.
 */
package com.lordeza.im.repository;

import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;

import java.util.List;

import org.springframework.data.jpa.repository.Query;

public interface IMMixtedFlowRepository extends BaseRepository<IMMixtedFlowEntity> {

	@Query(value="select * from im_mixted_flow where file_id = ?1", nativeQuery=true)
	List<IMMixtedFlowEntity> selectByFileId(String fileId);
	
}
