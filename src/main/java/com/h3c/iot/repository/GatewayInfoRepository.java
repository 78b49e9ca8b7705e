/*
 * Spring Data MongoDB repository for gateway records, with queries derived from method names on
 * product key, device id and scenario id.
 */
package com.h3c.iot.repository;

import com.h3c.iot.entity.GatewayInfo;

import java.util.List;

import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface GatewayInfoRepository extends MongoRepository<GatewayInfo, String> {

    GatewayInfo findByGwProductKeyAndGwDeviceId(String gwProductKey, String gwDeviceId);

    List<GatewayInfo> findByGwProductKey(String gwProductKey);

    List<GatewayInfo> findByScenarioId(String scenarioId);

    void deleteByScenarioId(String scenarioId);
}
