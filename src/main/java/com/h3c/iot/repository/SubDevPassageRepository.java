/*
 * Repository for the channels under one gateway, addressed by gateway product key and device id
 * and narrowed by channel name or id and by child-device protocol. Listing comes in pairs: a paged
 * finder and a count over the same filter, either exact on protocol or with a case-insensitive
 * regex on serverName, so the paged list and its total stay consistent.
 */
package com.h3c.iot.repository;

import com.h3c.iot.entity.SubDevicePassage;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SubDevPassageRepository extends MongoRepository<SubDevicePassage, String> {

    /**
     * Single-result lookup; Spring Data throws if more than one channel under the gateway has this
     * name.
     */
    SubDevicePassage findByGwProductKeyAndGwDeviceIdAndServerName(String gwProductKey, String gwDeviceId, String serverName);

    SubDevicePassage findByGwProductKeyAndGwDeviceIdAndServerId(String gwProductKey, String gwDeviceId, String serverId);

    /**
     * A derived delete removes every matching document, not just the first.
     */
    void deleteByGwProductKeyAndGwDeviceIdAndServerId(String gwProductKey, String gwDeviceId, String serverId);

    void deleteByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId);

    long countByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(String gwProductKey, String gwDeviceId, String protocol4ChildDevice);

    /**
     * The keyword is matched as an unanchored, case-insensitive regex on serverName, so "mod"
     * matches "Modbus-1".
     */
    @Query(value = "{'gwProductKey':'?0','gwDeviceId':'?1','protocol4ChildDevice':'?2',"
            + "'serverName':{'$regex':'?3','$options':'i'}}", count = true)
    long countByGwProductKeyAndGwDeviceIdAndProtocol4ChildDeviceAndServerNameLike(String gwProductKey,
                                                                                   String gwDeviceId,
                                                                                   String protocol4ChildDevice,
                                                                                   String keyword);

    Page<SubDevicePassage> findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(String gwProductKey, String gwDeviceId,
                                                                                  String protocol4ChildDevice, Pageable pageable);

    /**
     * Same filter as the paged overload above, but returns every match at once.
     */
    List<SubDevicePassage> findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDevice(String gwProductKey, String gwDeviceId,
                                                                                   String protocol4ChildDevice);


    /**
     * Returns all channels of the gateway regardless of protocol.
     */
    List<SubDevicePassage> findByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId);

    @Query("{'gwProductKey':'?0','gwDeviceId':'?1','protocol4ChildDevice':'?2',"
            + "'serverName':{'$regex':'?3','$options':'i'}}")
    Page<SubDevicePassage> findByGwProductKeyAndGwDeviceIdAndProtocol4ChildDeviceAndServerNameLike(String gwProductKey, String gwDeviceId,
                                                                                                    String protocol4ChildDevice,
                                                                                                    String keyword,
                                                                                                    Pageable pageable);
}
