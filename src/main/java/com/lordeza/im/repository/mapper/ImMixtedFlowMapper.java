/*
 * MyBatis mapper for mixed-flow stream records: insert and update return affected-row counts,
 * while lookups fetch one entity by stream, file or session id, or the callback video info strings
 * for a session.
 */
package com.lordeza.im.repository.mapper;

import com.lordeza.im.pojo.entity.IMMixtedFlowEntity;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ImMixtedFlowMapper {

	public int insert(IMMixtedFlowEntity imMixtedFlow);

	public int update(IMMixtedFlowEntity imMixtedFlow);

	public IMMixtedFlowEntity findOneByStreamIdAndFileId(@Param("streamId") String streamId, @Param("fileId") String fileId);

	public IMMixtedFlowEntity findOneByStreamId(String streamId);

    public String getCallbackVideoInfo(String sessionId);

    /**
     * Returns every matching callback video info string for the session, where
     * getCallbackVideoInfo returns just one.
     */
    public List<String> getAllCallbackVideoInfo(String sessionId);

    public IMMixtedFlowEntity findOneByFileId(String fileId);

    public List<IMMixtedFlowEntity> findAllAudioInfo();

    IMMixtedFlowEntity selectByOneSessionAndStreamId(@Param("sessionId") String sessionId,@Param("streamId") String streamId);

    IMMixtedFlowEntity selectByOneSession(String sessionId, Long startTime, Long endTime);
}
