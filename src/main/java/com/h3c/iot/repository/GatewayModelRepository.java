/*
 * Repository for gateway models scoped by owner, whose paged keyword search and its count share
 * one filter so that the list and its total agree.
 */
package com.h3c.iot.repository;

import com.h3c.iot.entity.GatewayModel;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.mongodb.repository.MongoRepository;
import org.springframework.data.mongodb.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface GatewayModelRepository extends MongoRepository<GatewayModel, String> {

    GatewayModel findByGwProductKey(String gwProductKey);

    GatewayModel findByGwProductKeyAndOwner(String gwProductKey, String owner);

    GatewayModel findByOwnerAndGatewayType(String owner, String gatewayType);

    GatewayModel findByGwProductKeyAndGatewayTypeAndOwner(String gwProductKey, String gatewayType, String owner);

    /**
     * The gatewayType argument is used as an unanchored, case-insensitive regex, so "edge" matches
     * "MyEdgeGW" and any regex syntax in it takes effect.
     */
    @Query("{'owner':'?0','gatewayType':{'$regex':'?1','$options':'i'}}")
    Page<GatewayModel> findByOwnerAndGatewayTypeIsLike(String owner, String gatewayType, Pageable pageable);

    Page<GatewayModel> findByOwner(String owner, Pageable pageable);

    /**
     * count = true returns how many documents the same filter matches, which gives the total for
     * the paged query above.
     */
    @Query(value = "{'owner':'?0','gatewayType':{'$regex':'?1','$options':'i'}}", count = true)
    Long countByOwnerAndGatewayTypeLike(String owner, String gatewayType);

    Long countByOwner(String owner);

    void deleteGatewayModelByGwProductKey(String gwProductKey);
}
