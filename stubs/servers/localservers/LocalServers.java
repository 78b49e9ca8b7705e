/*
 * Starts, on localhost, the stand-ins of what this service needs and RabbitMQ does not give, then the
 * service itself in the same JVM:
 * - MongoDB: mongo-java-server with its memory backend on 27017 (data lives as long as the process);
 * - Kafka: a real broker (spring-kafka-test's EmbeddedKafkaBroker) on 9092, creating topics on first use;
 * - the topic service, credential manager and form manager: PeerServices on 18080.
 * RabbitMQ is the real server (.ci/rabbitmq.sh).
 */
package localservers;

import com.h3c.iot.IotgatewaymgrApplication;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import org.springframework.boot.SpringApplication;
import org.springframework.kafka.test.EmbeddedKafkaBroker;

public class LocalServers {

    public static void main(String[] args) throws Exception {
        new MongoServer(new MemoryBackend()).bind("localhost", 27017);
        EmbeddedKafkaBroker kafka = new EmbeddedKafkaBroker(1, false, 1)
                .kafkaPorts(9092)
                .brokerProperty("auto.create.topics.enable", "true");
        kafka.afterPropertiesSet();
        PeerServices.start(18080);
        SpringApplication.run(IotgatewaymgrApplication.class, args);
    }
}
