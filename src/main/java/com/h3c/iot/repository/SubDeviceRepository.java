/*
 * Repository for sub-devices attached to a gateway, found either by the gateway's product key and
 * device id or by their own product key and device id. The keyword listing pairs a paged regex
 * query with a count over the same filter.
 */
package com.h3c.iot.repository;

import com.h3c.iot.entity.SubDevice;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SubDeviceRepository extends MongoRepository<SubDevice, String> {


    Long countByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId);

    /**
     * The keyword is applied as an unanchored, case-insensitive regex on deviceName, with the same
     * filter as the paged query below.
     */
    @Query(value = "{'gwProductKey':'?0','gwDeviceId':'?1','deviceName':{'$regex':'?2','$options':'i'}}",
            count = true)
    Long countByGwProductKeyAndGwDeviceIdAndDeviceNameLike(String gwProductKey, String gwDeviceId,
                                                           String keyword);

    Page<SubDevice> findByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId, Pageable pageable);


    @Query("{'gwProductKey':'?0','gwDeviceId':'?1','deviceName':{'$regex':'?2','$options':'i'}}")
    Page<SubDevice> findByGwProductKeyAndGwDeviceIdAndDeviceNameLike(String gwProductKey, String gwDeviceId,
                                                                     String keyword, Pageable pageable);

    SubDevice findByProductKeyAndDeviceId(String productKey, String deviceId);

    /**
     * Unlike the single-result lookup above, this one is limited to one gateway and returns a
     * list, so duplicates raise no error.
     */
    List<SubDevice> findByGwProductKeyAndGwDeviceIdAndProductKeyAndDeviceId(String gwProductKey, String gwDeviceId,
                                                                            String productKey, String deviceId);

    void deleteByProductKeyAndDeviceId(String productKey, String deviceId);

    Long countByGwProductKeyAndGwDeviceIdAndServerId(String gwProductKey, String gwDeviceId, String serverId);

    List<SubDevice> findByGwProductKeyAndGwDeviceIdAndServerId(String gwProductKey, String gwDeviceId,
                                                               String serverId);

    List<SubDevice> findByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId);

    void deleteByShopId(String shopId);

    /**
     * Despite the parameter name, the derived query filters on the tmnOIDIndex property.
     */
    SubDevice findByTmnOIDIndex(String deviceId);

    /**
     * The boolean argument is matched against the state property.
     */
    List<SubDevice> findByGwProductKeyAndGwDeviceIdAndState(String gwProductKey, String gwDeviceId, boolean status);
}
