package com.h3c.iot;

import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.rabbitmq.bean.KongMqRequest;
import com.h3c.iot.entity.Content;
import com.h3c.iot.entity.GatewayInfo;
import com.h3c.iot.entity.SubDevPassageModbus;
import com.h3c.iot.entity.SubDevice;
import com.h3c.iot.entity.SubDevicePassage;
import com.h3c.iot.exception.GatewayException;
import com.h3c.iot.repository.GatewayInfoRepository;
import com.h3c.iot.repository.GatewayModelRepository;
import com.h3c.iot.repository.SubDevPassageRepository;
import com.h3c.iot.repository.SubDeviceRepository;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.DirectExchange;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.RestTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The whole service on mongo-java-server, an embedded Kafka broker and the RabbitMQ server on
 * localhost; the HTTP peers are answered by MockRestServiceServer.
 */
@SpringBootTest(properties = {"logging.level.org.apache=WARN", "logging.level.kafka=WARN", "logging.level.state=WARN"})
@EmbeddedKafka(partitions = 1, bootstrapServersProperty = "spring.kafka.bootstrap-servers",
        topics = {"iotterminalmgr2addTerminal", "iotterminalmgr2updateTerminal", "iotterminalmgr2delTerminal",
                "addGatewayDevice", "delGatewayDevice", "delshopid", "iotgatewaygmmgr2updateGatewayModel"})
public abstract class JobsTestBase {
    static final String PEERS = "http://localhost:18080";
    private static final MongoServer MONGO = new MongoServer(new MemoryBackend());

    @DynamicPropertySource
    static void mongo(DynamicPropertyRegistry registry) {
        int port = MONGO.bind().getPort();
        registry.add("spring.data.mongodb.uri", () -> "mongodb://localhost:" + port + "/test");
    }

    @Autowired
    protected GatewayModelRepository gatewayModelRepository;
    @Autowired
    protected GatewayInfoRepository gatewayInfoRepository;
    @Autowired
    protected SubDeviceRepository subDeviceRepository;
    @Autowired
    protected SubDevPassageRepository subDevPassageRepository;
    @Autowired
    protected RabbitTemplate rabbitTemplate;
    @Autowired
    protected AmqpAdmin amqpAdmin;
    @Autowired
    protected KafkaTemplate<String, String> kafkaTemplate;
    @Autowired
    private RestTemplate restTemplate;
    protected MockRestServiceServer peers;

    @BeforeEach
    void clean() {
        gatewayModelRepository.deleteAll();
        gatewayInfoRepository.deleteAll();
        subDeviceRepository.deleteAll();
        subDevPassageRepository.deleteAll();
        peers = MockRestServiceServer.bindTo(restTemplate).ignoreExpectOrder(true).build();
    }

    protected static KongMqRequest session(String user) {
        KongMqRequest request = new KongMqRequest();
        request.setSession("{\"cas_user\":{\"user\":\"" + user + "\"}}");
        return request;
    }

    protected static int errorCode(Runnable call) {
        try {
            call.run();
        } catch (GatewayException e) {
            return e.getCode();
        }
        throw new AssertionError("no GatewayException");
    }

    protected static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    protected GatewayInfo gateway(String gwProductKey, String gwDeviceId, String shopId) {
        GatewayInfo gatewayInfo = new GatewayInfo();
        gatewayInfo.setGwProductKey(gwProductKey);
        gatewayInfo.setGwDeviceId(gwDeviceId);
        gatewayInfo.setScenarioId(shopId);
        return gatewayInfoRepository.save(gatewayInfo);
    }

    /** a terminal of scenario s1 that no gateway has yet */
    protected SubDevice terminal(String productKey, String deviceId, String protocol4ChildDevice) {
        SubDevice terminal = new SubDevice();
        terminal.setProductKey(productKey);
        terminal.setDeviceId(deviceId);
        terminal.setDeviceName("dev-" + deviceId);
        terminal.setDeviceType("sensor");
        terminal.setProtocol4ChildDevice(protocol4ChildDevice);
        terminal.setShopId("s1");
        terminal.setTmnOIDIndex("oid-" + deviceId);
        terminal.setState(false);
        return subDeviceRepository.save(terminal);
    }

    protected SubDevice bind(SubDevice terminal, String gwProductKey, String gwDeviceId, String serverId) {
        terminal.setGwProductKey(gwProductKey);
        terminal.setGwDeviceId(gwDeviceId);
        terminal.setServerId(serverId);
        terminal.setServerName("name-" + serverId);
        return subDeviceRepository.save(terminal);
    }

    protected SubDevicePassage passage(String gwProductKey, String gwDeviceId, String protocol4ChildDevice,
                                       String serverId, Content content) {
        SubDevicePassage passage = new SubDevicePassage();
        passage.setShopId("s1");
        passage.setGwProductKey(gwProductKey);
        passage.setGwDeviceId(gwDeviceId);
        passage.setProtocol4ChildDevice(protocol4ChildDevice);
        passage.setServerId(serverId);
        passage.setServerName("name-" + serverId);
        passage.setContent(content);
        return subDevPassageRepository.save(passage);
    }

    protected static SubDevPassageModbus modbus(String protocol) {
        return JSONObject.parseObject(protocol.equals("TCP")
                ? "{'protocol':'TCP','ip':'127.0.0.1','port':502}"
                : "{'protocol':'RTU','baudRate':'9600','byteSize':8,'stopBits':'1','parity':'无校验','serialPort':'/dev/ttyS0'}",
                SubDevPassageModbus.class);
    }

    /** a queue of the test's own, to read answers from */
    protected String replyQueue() {
        return amqpAdmin.declareQueue(new AnonymousQueue());
    }

    /** a queue bound to ex_direct with this routing key, for the answers sent there */
    protected String listenOnExDirect(String routingKey) {
        String queue = replyQueue();
        amqpAdmin.declareBinding(BindingBuilder.bind(new Queue(queue)).to(new DirectExchange("ex_direct", false, true)).with(routingKey));
        return queue;
    }

    protected void sendToExDirect(String routingKey, String body, String replyTo) {
        MessageProperties properties = new MessageProperties();
        properties.setReplyTo(replyTo);
        rabbitTemplate.send("ex_direct", routingKey, new Message(body.getBytes(StandardCharsets.UTF_8), properties));
    }

    protected JSONObject receive(String queue) {
        Message message = rabbitTemplate.receive(queue, 20000);
        assertThat(message).isNotNull();
        return JSONObject.parseObject(new String(message.getBody(), StandardCharsets.UTF_8));
    }
}
