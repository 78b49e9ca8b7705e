/*
 * Stand-in for the in-house Kong MQ dispatcher library (com.cdapp.common.rabbitmq), which no
 * registry serves. Kong puts each console request on the queue named after spring.application.name
 * as one JSON message {"uri", "httpMethod", "session", "params"}; this calls the bean method marked
 * @RabbitMqDispatcher(uri, httpMethod), binds its arguments from params, checks @Valid and @NotBlank,
 * and answers {"code", "message", "data"} on the request's reply_to with its correlation id.
 */
package com.cdapp.common.rabbitmq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cdapp.common.rabbitmq.annotation.RabbitMqDispatcher;
import com.cdapp.common.rabbitmq.bean.KongMqRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.Validator;
import javax.validation.constraints.NotBlank;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.annotation.Queue;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.MethodIntrospector;
import org.springframework.core.annotation.AnnotatedElementUtils;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

public class RabbitMqRequestDispatcher implements SmartInitializingSingleton {
    private static final Logger log = LoggerFactory.getLogger(RabbitMqRequestDispatcher.class);
    private static final int NOT_FOUND = 1300;
    private static final int PARAM_ERROR = 3300;
    private static final int SERVER_ERROR = 3900;

    /** uri + " " + httpMethod -> handler */
    private final Map<String, Handler> handlers = new HashMap<>();

    @Autowired
    private ApplicationContext context;
    @Autowired
    private Validator validator;
    @Autowired
    private RabbitTemplate rabbitTemplate;

    @Override
    public void afterSingletonsInstantiated() {
        for (String beanName : context.getBeanDefinitionNames()) {
            Class<?> type = context.getType(beanName);
            if (type == null) {
                continue;
            }
            MethodIntrospector.selectMethods(ClassUtils.getUserClass(type),
                            (MethodIntrospector.MetadataLookup<RabbitMqDispatcher>) method ->
                                    AnnotatedElementUtils.findMergedAnnotation(method, RabbitMqDispatcher.class))
                    .forEach((method, mapping) -> handlers.put(key(mapping.uri(), mapping.httpMethod()),
                            new Handler(beanName, method)));
        }
        log.info("RabbitMqDispatcher handlers: " + handlers.keySet());
    }

    @RabbitListener(queuesToDeclare = @Queue("${spring.application.name}"))
    public void onRequest(Message message) {
        JSONObject answer = dispatch(message.getBody());
        String replyTo = message.getMessageProperties().getReplyTo();
        if (replyTo == null) {
            log.warn("request without reply_to, answer dropped: " + answer);
            return;
        }
        MessageProperties properties = new MessageProperties();
        properties.setContentType(MessageProperties.CONTENT_TYPE_JSON);
        properties.setCorrelationId(message.getMessageProperties().getCorrelationId());
        rabbitTemplate.send("", replyTo, new Message(JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8), properties));
    }

    private JSONObject dispatch(byte[] body) {
        Handler handler;
        Object[] args;
        try {
            KongMqRequest request = JSON.parseObject(new String(body, StandardCharsets.UTF_8), KongMqRequest.class);
            handler = handlers.get(key(request.getUri(), request.getHttpMethod()));
            if (handler == null) {
                return answer(NOT_FOUND, "no handler for " + request.getHttpMethod() + " " + request.getUri(), null);
            }
            JSONObject params = request.getParams() == null ? new JSONObject() : request.getParams();
            Parameter[] parameters = handler.method.getParameters();
            args = new Object[parameters.length];
            for (int i = 0; i < parameters.length; i++) {
                String error = bind(parameters[i], request, params, args, i);
                if (error != null) {
                    return answer(PARAM_ERROR, error, null);
                }
            }
        } catch (RuntimeException e) {
            log.error("bad request", e);
            return answer(PARAM_ERROR, "bad request: " + e.getMessage(), null);
        }
        try {
            return answer(0, "success", handler.method.invoke(context.getBean(handler.beanName), args));
        } catch (InvocationTargetException e) {
            return error(e.getTargetException());
        } catch (Exception e) {
            return error(e);
        }
    }

    /** Binds argument i and answers its violation, or null when it is valid. */
    private String bind(Parameter parameter, KongMqRequest request, JSONObject params, Object[] args, int i) {
        Class<?> type = parameter.getType();
        if (type == KongMqRequest.class) {
            args[i] = request;
            return null;
        }
        if (BeanUtils.isSimpleValueType(type) || (type.isArray() && BeanUtils.isSimpleValueType(type.getComponentType()))) {
            Object value = params.getObject(parameter.getName(), type);
            args[i] = value;
            if (value == null && type.isPrimitive()) {
                return parameter.getName() + " is required";
            }
            if (parameter.isAnnotationPresent(NotBlank.class) && isBlank(value)) {
                return parameter.getName() + " must not be blank";
            }
            return null;
        }
        args[i] = params.toJavaObject(type);
        if (!parameter.isAnnotationPresent(Valid.class)) {
            return null;
        }
        String violations = validator.validate(args[i]).stream()
                .map(violation -> violation.getPropertyPath() + " " + violation.getMessage())
                .sorted().collect(Collectors.joining("; "));
        return violations.isEmpty() ? null : violations;
    }

    private static boolean isBlank(Object value) {
        if (value instanceof String[]) {
            String[] values = (String[]) value;
            return values.length == 0 || Arrays.stream(values).anyMatch(v -> !StringUtils.hasText(v));
        }
        return value == null || (value instanceof String && !StringUtils.hasText((String) value));
    }

    /** A thrown exception that carries an int getCode() answers that code, any other a server error. */
    private static JSONObject error(Throwable e) {
        try {
            Object code = e.getClass().getMethod("getCode").invoke(e);
            if (code instanceof Number) {
                return answer(((Number) code).intValue(), e.getMessage(), null);
            }
        } catch (ReflectiveOperationException ignored) {
            // not a coded exception
        }
        log.error("handler failed", e);
        return answer(SERVER_ERROR, String.valueOf(e.getMessage()), null);
    }

    private static JSONObject answer(int code, String message, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    private static String key(String uri, String httpMethod) {
        return uri + " " + (httpMethod == null ? "" : httpMethod.toLowerCase());
    }

    private static class Handler {
        private final String beanName;
        private final Method method;

        Handler(String beanName, Method method) {
            this.beanName = beanName;
            this.method = method;
        }
    }
}
