/*
 * Reads stored video-callback JSON for a view id through the mapper and parses it into
 * ConsultationCallbackVideoInfo objects. One method parses a single record. The other parses every
 * record, then drops each aac entry whose start or end time equals that of some m3u8 entry. Both
 * return null when the view id is null or nothing is stored.
 */
package com.lordeza.im.service.impl;

import com.alibaba.fastjson.JSON;
import com.lordeza.im.pojo.ConsultationCallbackVideoInfo;
import com.lordeza.im.repository.mapper.ImMixtedFlowMapper;
import com.lordeza.im.service.SpecialInterfaceService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class SpecialInterfaceServiceImpl implements SpecialInterfaceService {

    private static final Logger log = LoggerFactory.getLogger(SpecialInterfaceService.class);

    @Autowired
    private ImMixtedFlowMapper imMixtedFlowMapper;




    @Override
    public ConsultationCallbackVideoInfo getConsultationCallbackVideoInfoByViewId(String viewId){
        if(viewId==null){
            return null;
        }
        String callbackVideoInfo = imMixtedFlowMapper.getCallbackVideoInfo(viewId);
        if(callbackVideoInfo==null){
            return null;
        }
        // fastjson maps the stored JSON fields onto the info class's properties.
        return JSON.parseObject(callbackVideoInfo,ConsultationCallbackVideoInfo.class);
    }


    @Override
    public List<ConsultationCallbackVideoInfo> getConsultationCallbackVideoInfoByViewIdNew(String viewId){
        if(viewId==null){
            return null;
        }
        List<String> callbackVideoInfo = imMixtedFlowMapper.getAllCallbackVideoInfo(viewId);
        if(CollectionUtils.isEmpty(callbackVideoInfo)){
            return null;
        }

        List<ConsultationCallbackVideoInfo> resList =new ArrayList<>();
        //有部分m3u8和aac一模一样 去除aac
        List<ConsultationCallbackVideoInfo> list=new ArrayList<>();
        //所有m3u8格式的视频
        List<ConsultationCallbackVideoInfo> videoList=new ArrayList<>();
        // Every parsed row goes into list, and rows whose URL ends in m3u8 also go into videoList,
        // so videoList is a subset of list.
        callbackVideoInfo.stream().forEach(vo->{
            ConsultationCallbackVideoInfo consultationCallbackVideoInfo =
                    JSON.parseObject(vo,ConsultationCallbackVideoInfo.class);
            if(consultationCallbackVideoInfo.getVideo_url().endsWith("m3u8")){
                videoList.add(consultationCallbackVideoInfo);
            }
            list.add(consultationCallbackVideoInfo);

        });
        //过滤重复aac


        resList =  list
                .stream()
                .filter(m1 -> {
                    // A row is dropped only if its URL ends in aac and one boundary time matches
                    // any m3u8 row; non-aac rows are always kept. Example: an aac row with times
                    // 10–20 and an m3u8 row with times 10–30 share start 10, so the aac row is
                    // removed.
                    for (ConsultationCallbackVideoInfo  m2 : videoList) {
                        if ((Objects.equals(m1.getStart_time(), m2.getStart_time())||
                                Objects.equals(m1.getEnd_time(), m2.getEnd_time()))&&
                                m1.getVideo_url().endsWith("aac")) {
                            return false;
                        }
                    }
                    return true;
                }).collect(Collectors.toList());

        // Logs the entire filtered list at info level.
        log.info("resList="+resList.toString());
        return resList;
    }
}
