package com.pritania.onenet.studio.mqtt.processor;

import com.pritania.onenet.studio.mqtt.annotations.ThingModel;
import com.pritania.onenet.studio.mqtt.annotations.ThingModels;
import com.google.gson.Gson;
import com.squareup.javapoet.ArrayTypeName;
import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.CodeBlock;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.Messager;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ElementKind;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.tools.Diagnostic;

public class MqttClientProcessor extends AbstractProcessor {


    private Messager messager;

    private ClassName mqttClient = ClassName.get("com.pritania.onenet.studio.mqtt", "MqttClient");
    private ClassName messageReceiver;
    private ClassName javaList = ClassName.get("java.util", "List");
    private ClassName javaArrayList = ClassName.get("java.util", "ArrayList");
    private ClassName javaMap = ClassName.get("java.util", "Map");
    private ClassName gson = ClassName.get("com.google.gson", "Gson");

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }

    @Override
    public Set<String> getSupportedAnnotationTypes() {
        Set<String> annotations = new LinkedHashSet();
        annotations.add(ThingModels.class.getCanonicalName());
        return annotations;
    }

    @Override
    public synchronized void init(ProcessingEnvironment processingEnvironment) {
        super.init(processingEnvironment);
        messager = processingEnvironment.getMessager();
    }

    @Override
    public boolean process(Set<? extends TypeElement> set, RoundEnvironment roundEnvironment) {
        Set<? extends Element> elements = roundEnvironment.getElementsAnnotatedWith(ThingModels.class);

        for (Element element : elements) {
            if (ElementKind.CLASS == element.getKind()) {
                try {
                    processThingModel(element);
                } catch (Exception e) {
                    e.printStackTrace();
                    messager.printMessage(Diagnostic.Kind.ERROR, "生成代码失败: " + e, element);
                }
            }
        }
        return true;
    }

    private void processThingModel(Element element) {

        ThingModel[] thingModels = element.getAnnotation(ThingModels.class).value();
        if (null == thingModels) {
            return;
        }
        for (ThingModel thingModel : thingModels) {
            String path = thingModel.path();
            String productId = thingModel.productId();
            String productName = thingModel.productName();
            String productKey = thingModel.productKey();
            boolean subDevice = thingModel.subDevice();
            messageReceiver = ClassName.get("com.pritania.onenet.studio.mqtt", "MessageReceiver" + (subDevice ? productId : ""));
            if (path != null && productId != null) {
                String json = readFileToString(path);
                Gson gson = new Gson();
                ThingModelObject thingModelObject = gson.fromJson(json, ThingModelObject.class);

                generateClassMqttClientHelper(thingModelObject, productId, productName, productKey, subDevice);
                generateMessageReceiver(thingModelObject, productId, subDevice);
            }
        }
    }

    private void generateClassMqttClientHelper(ThingModelObject thingModelObject, String productId, String productName, String productKey, boolean subDevice) {


        TypeSpec.Builder mqttClientHelper =
                TypeSpec.classBuilder("MqttClientHelper" + (subDevice ? productId : ""))
                        .addModifiers(Modifier.PUBLIC);

        mqttClientHelper
                .addMethod(generateMqttClientHelperConstructor())
                .addMethod(generateMqttClientHelperBindMethod(productId, subDevice))
                .addMethod(generateAddMessageReceiverMethod())
                .addMethod(generateRemoveMessageReceiverMethod())
                .addMethods(generateUploadMethods(thingModelObject))
                .addMethod(generateOnReceiveMessage(thingModelObject, subDevice,productId))

                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_ID", productId))
                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_NAME", productName))
                .addField(generatePublicStaticFinalField(String.class, "PRODUCT_KEY", productKey))

                .addField(mqttClient, "mqttClient",
                        Modifier.PRIVATE, Modifier.FINAL)
                .addField(generateReceiversField())
        ;
        // 没有属性时不生成 getAllDesiredProperties
        MethodSpec getAllDesiredProperties = generateGetAllDesiredPropertiesMethod(thingModelObject.properties);
        if (null != getAllDesiredProperties) {
            mqttClientHelper.addMethod(getAllDesiredProperties);
        }

        JavaFile mqttClientHelperFile =
                JavaFile.builder("com.pritania.onenet.studio.mqtt", mqttClientHelper.build())
                        .addFileComment("Generated by MqttClient compiler. Do not edit!")
                        .indent("    ")
                        .build();

        try {
            mqttClientHelperFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            e.printStackTrace();
            messager.printMessage(Diagnostic.Kind.ERROR, "写入生成的源文件失败: " + e);
        }
    }

    private FieldSpec generatePublicStaticFinalField(Type type, String name, String value) {
        return FieldSpec.builder(type, name, Modifier.PUBLIC, Modifier.STATIC, Modifier.FINAL)
                .initializer("\"" + value + "\"")
                .build();
    }

    private FieldSpec generateReceiversField() {
        return FieldSpec.builder(
                ParameterizedTypeName.get(javaList, messageReceiver),
                "messageReceivers", Modifier.PRIVATE)
                .initializer("new $T<>()", ArrayList.class)
                .build();
    }

    private MethodSpec generateMqttClientHelperConstructor() {

        return MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PRIVATE)
                .addParameter(mqttClient, "mqttClient")
                .addStatement("this.$N = $N", "mqttClient", "mqttClient")
                .build();
    }

    private MethodSpec generateMqttClientHelperBindMethod(String productId, boolean subDevice) {

        return MethodSpec.methodBuilder("bind")
                .addJavadoc("绑定 MqttClient 实例")
                .addJavadoc("\n\n@param mqttClient MqttClient实例")
                .addJavadoc("\n@return MqttClientHelper实例")
                .addModifiers(Modifier.PUBLIC, Modifier.STATIC)
                .addParameter(mqttClient, "mqttClient")
                .returns(ClassName.get("com.pritania.onenet.studio.mqtt", "MqttClientHelper" + (subDevice ? productId : "")))
                .addStatement("return new MqttClientHelper" + (subDevice ? productId : "") + "(mqttClient)")
                .build();
    }

    private MethodSpec generateAddMessageReceiverMethod() {

        return MethodSpec.methodBuilder("addMessageReceiver")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("注册平台消息接收者")
                .addJavadoc("\n\n@param messageReceiver MessageReceiver实例")
                .addParameter(messageReceiver, "messageReceiver")
                .addStatement("this.messageReceivers.add(messageReceiver)")
                .build();
    }

    private MethodSpec generateRemoveMessageReceiverMethod() {

        return MethodSpec.methodBuilder("removeMessageReceiver")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("移除平台消息接收者")
                .addJavadoc("\n\n@param messageReceiver MessageReceiver实例")
                .addParameter(messageReceiver, "messageReceiver")
                .addStatement("this.messageReceivers.remove(messageReceiver)")
                .build();
    }

    private List<MethodSpec> generateUploadMethods(ThingModelObject thingModelObject) {
        List<MethodSpec> methodSpecs = new ArrayList<>();

        methodSpecs.addAll(generateUploadPropertiesMethods(thingModelObject.properties));
        methodSpecs.addAll(generateUploadEventsMethods(thingModelObject.events));

        return methodSpecs;
    }

    private List<MethodSpec> generateUploadPropertiesMethods(List<Map> properties) {
        List<MethodSpec> methodSpecs = new ArrayList<>();

        MethodSpec.Builder uploadAllBuilder = MethodSpec.methodBuilder("uploadProperties")
                .addJavadoc("一次性上报多个属性功能点\n")
                .addJavadoc("\n@param msgId 消息id")
                .addJavadoc("\n@param properties 属性功能点可变参数")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ArrayTypeName.of(Map.class), "properties", Modifier.FINAL)
                .varargs()
                .addStatement("$T params = new $T()", Map.class, HashMap.class)
                .beginControlFlow("for (Map property : properties)")
                .addStatement("params.putAll(property)")
                .endControlFlow()
                .addStatement("mqttClient.postProperties(msgId, params)");

        methodSpecs.add(uploadAllBuilder.build());

        if (properties == null || properties.isEmpty()) {
            return methodSpecs;
        }

        for (Map property : properties) {

            String identifier = (String) property.get("identifier");
            String name = (String) property.get("name");

            String identifierUpperCaseCamel = identifierUpperCaseCamel(identifier);
            String identifierLowerCaseCamel = identifierLowerCaseCamel(identifier);
            MethodSpec.Builder packParamsBuilder = MethodSpec.methodBuilder("packPropertyParams" + identifierUpperCaseCamel)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("组装属性功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .returns(Map.class)
                    .addParameters(getPropertiesParameterSpecs(property, true));

            Map dataType = (Map) property.get("dataType");
            String type = (String) dataType.get("type");

            MethodSpec.Builder uploadBuilder = MethodSpec.methodBuilder("upload" + identifierUpperCaseCamel)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("上报属性功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .addParameter(String.class, "msgId", Modifier.FINAL);

            if ("struct".equals(type)) {
                packParamsBuilder
                        .addStatement("$T property" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("Map value" + identifierUpperCaseCamel + " = new HashMap()");

                //同时生成上传struct类型属性功能点的方法
                uploadBuilder.addParameters(getPropertiesParameterSpecs(property, false));
                List<Map> specs = (List<Map>) dataType.get("specs");

                StringBuilder sb = new StringBuilder();
                for (Map spec : specs) {
                    String key = (String) spec.get("identifier");
                    String paramName = identifierLowerCaseCamel(key);
                    uploadBuilder
                            .addJavadoc("\n@param $L $L", paramName, spec.get("name"));
                    packParamsBuilder
                            .addJavadoc("\n@param $L $L", paramName, spec.get("name"))
                            .addStatement("value" + identifierUpperCaseCamel + ".put(\"" + key + "\", " + paramName + ")");
                    sb.append(paramName).append(", ");
                }
                packParamsBuilder
                        .addJavadoc("\n@return struct类型属性功能点")
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"value\", value" + identifierUpperCaseCamel + ")")
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"time\", $T.currentTimeMillis())", System.class)
                        .addStatement("$T params" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("params" + identifierUpperCaseCamel + ".put($S, property" + identifierUpperCaseCamel + ")", identifier)
                        .addStatement("return params" + identifierUpperCaseCamel);

                String packMethodParams;
                if (sb.length() > 1) {
                    packMethodParams = sb.substring(0, sb.length() - 2);
                } else {
                    packMethodParams = sb.toString();
                }
                uploadBuilder
                        .addStatement("$T params" + identifierUpperCaseCamel + " = packPropertyParams" + identifierUpperCaseCamel + "(" + packMethodParams + ")", Map.class)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierUpperCaseCamel + ")");

            } else if ("array".equals(type) && ((Map) dataType.get("specs")).get("specs") instanceof List) {
                // struct元素的数组：打包方法组装一个元素，上报方法上报这些元素的列表；标量数组同其他类型
                packParamsBuilder
                        .addStatement("Map value" + identifierUpperCaseCamel + " = new HashMap()");

                for (Map spec : (List<Map>) ((Map) dataType.get("specs")).get("specs")) {
                    String key = (String) spec.get("identifier");
                    String paramName = identifierLowerCaseCamel(key);
                    packParamsBuilder
                            .addJavadoc("\n@param $L $L", paramName, spec.get("name"))
                            .addStatement("value" + identifierUpperCaseCamel + ".put(\"" + key + "\", " + paramName + ")");
                }
                packParamsBuilder
                        .addJavadoc("\n@return array类型属性功能点")
                        .addStatement("return value" + identifierUpperCaseCamel);

                uploadBuilder
                        .addParameters(getPropertiesParameterSpecs(property, false))
                        .addJavadoc("\n@param $L array类型属性数组，数组中元素使用packPropertyParams" + identifierUpperCaseCamel + "方法打包", identifierLowerCaseCamel)
                        .addStatement("$T property" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"value\", " + identifierLowerCaseCamel + ")")
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"time\", $T.currentTimeMillis())", System.class)
                        .addStatement("$T params" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("params" + identifierUpperCaseCamel + ".put($S, property" + identifierUpperCaseCamel + ")", identifier)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierUpperCaseCamel + ")");
            } else {
                uploadBuilder
                        .addParameters(getPropertiesParameterSpecs(property, false))
                        .addJavadoc("\n@param $L $L", identifierLowerCaseCamel, name);

                packParamsBuilder
                        .addJavadoc("\n@param $L $L", identifierLowerCaseCamel, name)
                        .addStatement("$T property" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"value\", " + identifierLowerCaseCamel + ")")
                        .addStatement("property" + identifierUpperCaseCamel + ".put(\"time\", $T.currentTimeMillis())", System.class)
                        .addStatement("$T params" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                        .addStatement("params" + identifierUpperCaseCamel + ".put($S, property" + identifierUpperCaseCamel + ")", identifier)
                        .addStatement("return params" + identifierUpperCaseCamel);
                uploadBuilder
                        .addStatement("$T params" + identifierUpperCaseCamel + " = packPropertyParams" + identifierUpperCaseCamel + "(" + identifierLowerCaseCamel + ")", Map.class)
                        .addStatement("mqttClient.postProperties(msgId, params" + identifierUpperCaseCamel + ")");
            }

            methodSpecs.add(packParamsBuilder.build());
            methodSpecs.add(uploadBuilder.build());
        }

        return methodSpecs;
    }

    private List<MethodSpec> generateUploadEventsMethods(List<Map> events) {

        List<MethodSpec> methodSpecs = new ArrayList<>();

        MethodSpec.Builder uploadAllBuilder = MethodSpec.methodBuilder("uploadEvents")
                .addJavadoc("一次性上报多个事件功能点\n")
                .addJavadoc("\n@param msgId 消息id")
                .addJavadoc("\n@param events 事件功能点可变参数")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ArrayTypeName.of(Map.class), "events", Modifier.FINAL)
                .varargs()
                .addStatement("$T params = new $T()", Map.class, HashMap.class)
                .beginControlFlow("for (Map event : events)")
                .addStatement("params.putAll(event)")
                .endControlFlow()
                .addStatement("mqttClient.postEvents(msgId, params)");

        methodSpecs.add(uploadAllBuilder.build());

        if (events == null || events.isEmpty()) {
            return methodSpecs;
        }

        for (Map event : events) {

            String identifier = (String) event.get("identifier");
            String name = (String) event.get("name");

            String identifierUpperCaseCamel = identifierUpperCaseCamel(identifier);

            MethodSpec.Builder packParamsBuilder = MethodSpec.methodBuilder("packEventParams" + identifierUpperCaseCamel)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("组装事件功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .returns(Map.class)
                    .addParameters(getEventsParameterSpecs(event, true))
                    .addStatement("$T params" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                    .addStatement("$T valueMap" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class)
                    .addStatement("$T value" + identifierUpperCaseCamel + " = new $T()", Map.class, HashMap.class);

            MethodSpec.Builder uploadBuilder = MethodSpec.methodBuilder("upload" + identifierUpperCaseCamel)
                    .addModifiers(Modifier.PUBLIC)
                    .addJavadoc("上报事件功能点 " + name + "\n")
                    .addJavadoc("\n@param msgId 消息id")
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameters(getEventsParameterSpecs(event, false));

            StringBuilder postEventParamsBuilder = new StringBuilder();
            List<Map> outputDatas = (List<Map>) event.get("outputData");

            for (Map outputData : outputDatas) {
                Map dataType = (Map) outputData.get("dataType");
                String type = (String) dataType.get("type");
                String outputDataIdentifier = (String) outputData.get("identifier");

                String outputDataIdentifierLowerCaseCamel = identifierLowerCaseCamel(outputDataIdentifier);

                if ("struct".equals(type)) {
                    packParamsBuilder
                            .addStatement("$T " + outputDataIdentifierLowerCaseCamel + " = new $T()", Map.class,HashMap.class);

                    List<Map> specs = (List<Map>) dataType.get("specs");
                    StringBuilder sb = new StringBuilder();
                    for (Map spec : specs) {
                        String key = (String) spec.get("identifier");
                        String paramName = identifierLowerCaseCamel(key);
                        uploadBuilder
                                .addJavadoc("\n@param $L $L", paramName, spec.get("name"));
                        packParamsBuilder
                                .addJavadoc("\n@param $L $L", paramName, spec.get("name"))
                                .addStatement(outputDataIdentifierLowerCaseCamel + ".put(\"" + key + "\", " + paramName + ")");
                        sb.append(paramName).append(", ");

                        postEventParamsBuilder.append(paramName).append(", ");
                    }

                    packParamsBuilder
                            .addStatement("value"+identifierUpperCaseCamel+".put(\""+outputDataIdentifier+"\", "+outputDataIdentifierLowerCaseCamel+")");

                } else {
                    String paramName = identifierLowerCaseCamel(identifier);

                    uploadBuilder
                            .addJavadoc("\n@param $L $L", paramName, name);

                    packParamsBuilder
                            .addJavadoc("\n@param $L $L", paramName, name)
                            .addStatement("value"+identifierUpperCaseCamel+".put(\""+outputDataIdentifier+"\", "+outputDataIdentifierLowerCaseCamel+")");

                    postEventParamsBuilder.append(outputDataIdentifierLowerCaseCamel).append(", ");
                }
            }

            packParamsBuilder
                    .addJavadoc("\n@return 事件类型功能点")
                    .addStatement("valueMap" + identifierUpperCaseCamel + ".put(\"value\", value" + identifierUpperCaseCamel + ")")
                    .addStatement("valueMap" + identifierUpperCaseCamel + ".put(\"time\", $T.currentTimeMillis())", System.class)
                    .addStatement("params" + identifierUpperCaseCamel + ".put(\"" + identifier + "\", valueMap" + identifierUpperCaseCamel + ")")
                    .addStatement("return params"+identifierUpperCaseCamel);

            String postEventParams;

            if (postEventParamsBuilder.length() > 1) {
                postEventParams = postEventParamsBuilder.substring(0, postEventParamsBuilder.length() - 2);
            } else {
                postEventParams = postEventParamsBuilder.toString();
            }

            uploadBuilder
                    .addStatement("$T params = packEventParams"+identifierUpperCaseCamel+"("+postEventParams+")", Map.class)
                    .addStatement("mqttClient.postEvents(msgId, params)");

            methodSpecs.add(packParamsBuilder.build());
            methodSpecs.add(uploadBuilder.build());
        }

        return methodSpecs;
    }

    private void generateMessageReceiver(ThingModelObject thingModelObject, String productId, boolean subDevice) {

        TypeSpec.Builder messageReceiver =
                TypeSpec.classBuilder("MessageReceiver" + (subDevice ? productId : ""))
                        .addModifiers(Modifier.PUBLIC);

        List<MethodSpec> onReceivePropertiesSetMethods = generateOnReceivePropertiesSetMethods(thingModelObject.properties, subDevice);
        if (null != onReceivePropertiesSetMethods && !onReceivePropertiesSetMethods.isEmpty()) {
            messageReceiver.addMethods(onReceivePropertiesSetMethods);
        }
        List<MethodSpec> onReplyMethods = generateOnReplyMethods(thingModelObject);
        if (null != onReplyMethods && !onReplyMethods.isEmpty()) {
            messageReceiver.addMethods(onReplyMethods);
        }
        if (!subDevice) {
            List<MethodSpec> onTopoMethods = generateReceiveTopoMethod();
            messageReceiver.addMethods(onTopoMethods);
        } else {
            messageReceiver.addMethod(MethodSpec.methodBuilder("onGetProperties")
                    .addJavadoc("收到平台获取子设备属性的请求，通过 mqttClient.replySubDevicePropertiesGet 回复\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(String.class, "deviceName", Modifier.FINAL)
                    .addParameter(ParameterizedTypeName.get(javaList, ClassName.get(String.class)), "identifiers", Modifier.FINAL)
                    .build());
        }
        List<MethodSpec> onServiceInvokeMethods = generateReceiveServiceInvokeMethod(thingModelObject.services, subDevice);
        if (null != onServiceInvokeMethods && !onServiceInvokeMethods.isEmpty()) {
            messageReceiver.addMethods(onServiceInvokeMethods);
        }

        JavaFile messageReceiverFile =
                JavaFile.builder("com.pritania.onenet.studio.mqtt", messageReceiver.build())
                        .addFileComment("Generated by MqttClient compiler. Do not edit!")
                        .indent("    ")
                        .build();

        try {
            messageReceiverFile.writeTo(processingEnv.getFiler());
        } catch (IOException e) {
            e.printStackTrace();
            messager.printMessage(Diagnostic.Kind.ERROR, "写入生成的源文件失败: " + e);
        }
    }

    private List<MethodSpec> generateOnReceivePropertiesSetMethods(List<Map> properties, boolean subDevice) {

        if (null == properties || properties.isEmpty()) {
            return null;
        }

        List<MethodSpec> methods = new ArrayList<>();
        for (Map property : properties) {

            if ("r".equals(property.get("accessMode"))) {
                continue;
            }
            String propertyName = (String) property.get("identifier");
            MethodSpec.Builder builder = MethodSpec.methodBuilder("onReceive" + identifierUpperCaseCamel(propertyName))
                    .addJavadoc("收到下发的 " + property.get("name") + " 属性功能点消息")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL);
            if (subDevice) {
                builder.addParameter(String.class, "deviceName", Modifier.FINAL);
            }
            builder.addParameters(getPropertiesParameterSpecs(property, false));

            methods.add(builder.build());
        }

        return methods;
    }

    private List<ParameterSpec> getPropertiesParameterSpecs(Map property, boolean pack) {

        List<ParameterSpec> parameterSpecs = new ArrayList<>();

        String parameterName = identifierLowerCaseCamel((String) property.get("identifier"));

        Map dataType = (Map) property.get("dataType");
        String type = (String) dataType.get("type");
        switch (type) {
            case "int32":
            case "bitMap":
            case "enum":
                parameterSpecs.add(getParameterSpec(Integer.class, parameterName));
                break;
            case "int64":
            case "date":
                parameterSpecs.add(getParameterSpec(Long.class, parameterName));
                break;
            case "float":
                parameterSpecs.add(getParameterSpec(Float.class, parameterName));
                break;
            case "double":
                parameterSpecs.add(getParameterSpec(Double.class, parameterName));
                break;
            case "bool":
                parameterSpecs.add(getParameterSpec(Boolean.class, parameterName));
                break;
            case "string":
                parameterSpecs.add(getParameterSpec(String.class, parameterName));
                break;
            case "struct":
                Object specs = dataType.get("specs");
                if (specs instanceof List) {
                    for (Map map : (List<Map>) specs) {
                        parameterSpecs.addAll(getPropertiesParameterSpecs(map, pack));
                    }
                } else {
                    parameterSpecs.addAll(getPropertiesParameterSpecs((Map) specs, pack));
                }
                break;
            case "array":
                Map arraySpecs = (Map) dataType.get("specs");
                Object elementSpecs = arraySpecs.get("specs");
                if (elementSpecs instanceof List) {
                    if (pack) {
                        for (Map map : (List<Map>) elementSpecs) {
                            parameterSpecs.addAll(getPropertiesParameterSpecs(map, true));
                        }
                    } else {
                        parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Map.class), parameterName));
                    }
                } else {
                    parameterSpecs.addAll(getPropertiesArrayParameterSpecs(arraySpecs, parameterName));
                }

        }
        return parameterSpecs;
    }

    private List<ParameterSpec> getPropertiesArrayParameterSpecs(Map specs, String identifier) {

        List<ParameterSpec> parameterSpecs = new ArrayList<>();

        String type = (String) specs.get("type");

        switch (type) {
            case "int32":
            case "bitMap":
            case "enum":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Integer.class), identifier));
                break;
            case "int64":
            case "date":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Long.class), identifier));
                break;
            case "float":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Float.class), identifier));
                break;
            case "double":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Double.class), identifier));
                break;
            case "bool":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Boolean.class), identifier));
                break;
            case "string":
                parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, String.class), identifier));
                break;
        }
        return parameterSpecs;
    }

    private List<ParameterSpec> getEventsParameterSpecs(Map event, boolean pack) {

        List<ParameterSpec> parameterSpecs = new ArrayList<>();

        List<Map> outputDatas = (List<Map>) event.get("outputData");
        for (Map outputData : outputDatas) {

            Map dataType = (Map) outputData.get("dataType");
            String parameterName = identifierLowerCaseCamel((String) outputData.get("identifier"));
            String type = (String) dataType.get("type");
            switch (type) {
                case "int32":
                case "bitMap":
                case "enum":
                    parameterSpecs.add(getParameterSpec(int.class, parameterName));
                    break;
                case "int64":
                case "date":
                    parameterSpecs.add(getParameterSpec(long.class, parameterName));
                    break;
                case "float":
                    parameterSpecs.add(getParameterSpec(float.class, parameterName));
                    break;
                case "double":
                    parameterSpecs.add(getParameterSpec(double.class, parameterName));
                    break;
                case "bool":
                    parameterSpecs.add(getParameterSpec(boolean.class, parameterName));
                    break;
                case "string":
                    parameterSpecs.add(getParameterSpec(String.class, parameterName));
                    break;
                case "struct":
                    List<Map> items = (List<Map>) dataType.get("specs");
                    for (Map map : items) {
                        parameterSpecs.addAll(getPropertiesParameterSpecs(map, pack));
                    }
                    break;
                case "array":
                    Map specs = (Map) dataType.get("specs");
                    Object elementSpecs = specs.get("specs");
                    if (elementSpecs instanceof List) {
                        parameterSpecs.add(getParameterSpec(ParameterizedTypeName.get(List.class, Map.class), parameterName));
                    } else {
                        parameterSpecs.addAll(getPropertiesArrayParameterSpecs(specs, parameterName));
                    }

            }
        }

        return parameterSpecs;
    }

    private ParameterSpec getParameterSpec(Type type, String name) {
        return ParameterSpec.builder(type, name, Modifier.FINAL).build();
    }

    private ParameterSpec getParameterSpec(TypeName type, String name) {
        return ParameterSpec.builder(type, name, Modifier.FINAL).build();
    }

    private MethodSpec generateOnReceiveMessage(ThingModelObject thingModelObject, boolean subDevice, String productId) {

        MethodSpec.Builder builder = MethodSpec.methodBuilder("onReceiveMessage")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "topic")
                .addParameter(byte[].class, "payload")
                .addStatement("$T gson = new Gson()", gson)
                .addStatement("$T json = new String(payload, $T.UTF_8)", String.class, StandardCharsets.class)
                .addStatement("$T map = gson.fromJson(json, Map.class)", Map.class);

        CodeBlock block = generateOnReceiveMessageCodeBlock(thingModelObject, subDevice, productId);
        if (null != block && !block.isEmpty()) {
            builder.addCode(block);
        }
        return builder.build();
    }

    private CodeBlock generateOnReceiveMessageCodeBlock(ThingModelObject thingModelObject, boolean subDevice, String productId) {

        if (null == thingModelObject.properties || thingModelObject.properties.isEmpty()) {
            return null;
        }
        String receiverName = subDevice ? "MessageReceiver" + productId : "MessageReceiver";
        CodeBlock.Builder builder = CodeBlock.builder()
                .addStatement("String id = (String) map.get(\"id\")");

        if (subDevice) {
            builder.beginControlFlow("if (mqttClient.topics.subPropertySet().equals(topic))")
                    .addStatement("Map<String, Object> params = (Map<String, Object>) map.get(\"params\")")
                    .addStatement("String deviceName = (String) params.get(\"deviceName\")")
                    .addStatement("params = (Map<String, Object>) params.get(\"params\")");
        } else {
            builder.beginControlFlow("if (mqttClient.topics.propertySet().equals(topic))")
                    .addStatement("Map<String, Object> params = (Map<String, Object>) map.get(\"params\")");
        }

        builder.beginControlFlow("if (messageReceivers != null)")
                .beginControlFlow("for (String key : params.keySet())");
        boolean beginControlFlow = false;
        for (int i = 0; i < thingModelObject.properties.size(); i++) {
            Map property = thingModelObject.properties.get(i);
            if ("r".equals(property.get("accessMode"))) {
                continue;
            }
            String identifier = (String) property.get("identifier");
            if (!beginControlFlow) {
                builder.beginControlFlow("if (key.equals($S))", identifier);
                beginControlFlow = true;
            } else {
                builder.nextControlFlow("else if (key.equals($S))", identifier);
            }
            builder.beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement(generateMessageReceiverMethodCallStatement(property, subDevice))
                    .endControlFlow();

        }
        if (beginControlFlow) {
            builder.endControlFlow();
        }
        builder.endControlFlow()
                .endControlFlow()
                .addStatement(subDevice ? "mqttClient.replySubDevicePropertiesSet(id, 200, \"success\")" : "mqttClient.replyPropertiesSet(id, 200, \"success\")");

        if (!subDevice) {
            builder.nextControlFlow("else if (mqttClient.topics.propertyPostReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onUploadPropertiesReply(id, code, msg)")
                    .endControlFlow().endControlFlow();
            if (null != thingModelObject.events && !thingModelObject.events.isEmpty()) {
                builder.nextControlFlow("else if (mqttClient.topics.eventPostReply().equals(topic))")
                        .beginControlFlow("if (messageReceivers != null)")
                        .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                        .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                        .addStatement("String msg = (String) map.get(\"msg\")")
                        .addStatement("messageReceiver.onUploadEventsReply(id, code, msg)")
                        .endControlFlow().endControlFlow();
            }
            builder.nextControlFlow("else if (mqttClient.topics.propertyDesiredGetReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("Map data = (Map) map.get(\"data\")")
                    .addStatement("messageReceiver.onGetPropertyDesiredReply(id, code, data)")
                    .endControlFlow().endControlFlow()
                    .nextControlFlow("else if (mqttClient.topics.propertyDesiredDeleteReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onPropertyDesiredDeleteReply(id, code, msg)")
                    .endControlFlow().endControlFlow()
                    .nextControlFlow("else if (mqttClient.topics.subTopoAddReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onBindSubDevice(id, code, msg)")
                    .endControlFlow().endControlFlow()
                    .nextControlFlow("else if (mqttClient.topics.subTopoDeleteReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("messageReceiver.onDeleteSubDevice(id, code, msg)")
                    .endControlFlow().endControlFlow()
                    .nextControlFlow("else if (mqttClient.topics.subTopoGetReply().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("int code = ((Double) map.get(\"code\")).intValue()")
                    .addStatement("String msg = (String) map.get(\"msg\")")
                    .addStatement("List<Map> data = (List<Map>) map.get(\"data\")")
                    .addStatement("messageReceiver.onGetSubDevices(id, code, msg, data)")
                    .endControlFlow().endControlFlow()
                    .nextControlFlow("else if (mqttClient.topics.subTopoChange().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("Map params = (Map) map.get(\"params\")")
                    .addStatement("List<Map> data = (List<Map>) params.get(\"subList\")")
                    .addStatement("messageReceiver.onSubDevicesChanged(id, data)")
                    .endControlFlow().endControlFlow()
                    .addStatement("mqttClient.replySubDeviceChange(id, 200, \"success\")");
        } else {
            builder.nextControlFlow("else if (mqttClient.topics.subPropertyGet().equals(topic))")
                    .beginControlFlow("if (messageReceivers != null)")
                    .addStatement("Map<String, Object> params = (Map<String, Object>) map.get(\"params\")")
                    .addStatement("String deviceName = (String) params.get(\"deviceName\")")
                    .addStatement("List<String> identifiers = (List<String>) params.get(\"params\")")
                    .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                    .addStatement("messageReceiver.onGetProperties(id, deviceName, identifiers)")
                    .endControlFlow().endControlFlow();
        }

        if (null != thingModelObject.services && !thingModelObject.services.isEmpty()) {
            if (subDevice) {
                builder.nextControlFlow("else if (mqttClient.topics.subServiceInvoke().equals(topic))")
                        .beginControlFlow("if (messageReceivers != null)")
                        .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                        .addStatement("String msgId = (String) map.get(\"id\")")
                        .addStatement("$T params = ($T) map.get(\"params\")", Map.class, Map.class)
                        .addStatement("String productId = (String) params.get(\"productID\")")
                        .addStatement("String deviceName = (String) params.get(\"deviceName\")")
                        .addStatement("$T input = ($T) params.get(\"input\")", Map.class, Map.class)
                        .addStatement("String identifier = (String) params.get(\"identifier\")");

                int count = 0;
                for (Map service : thingModelObject.services) {
                    List<Map> inputs = (List<Map>) service.get("input");
                    String serviceIdentifier = (String) service.get("identifier");

                    if (0 == count) {
                        builder.beginControlFlow("if ($S.equals(identifier))", serviceIdentifier);
                    } else {
                        builder.nextControlFlow("else if ($S.equals(identifier))", serviceIdentifier);
                    }

                    StringBuilder paramsStringBuilder = new StringBuilder();
                    if (null != inputs && !inputs.isEmpty()) {
                        for (Map input : inputs) {
                            String inputIdentifier = (String) input.get("identifier");
                            String paramName = identifierLowerCaseCamel(inputIdentifier);
                            paramsStringBuilder.append(", ").append(paramName);

                            Map dataType = (Map) input.get("dataType");
                            String type = (String) dataType.get("type");
                            addOnServiceInvokeStatement(builder, inputIdentifier, paramName, type, subDevice);
                        }
                    }
                    builder.addStatement("messageReceiver.on" + identifierUpperCaseCamel(serviceIdentifier) + "Invoke(msgId, productId, deviceName" + paramsStringBuilder.toString() + ")");
                    count++;
                }
                if (count > 0) {
                    builder.endControlFlow();
                }
                builder.endControlFlow().endControlFlow();

            } else {
                for (Map service : thingModelObject.services) {
                    String serviceIdentifier = (String) service.get("identifier");
                    builder.nextControlFlow("else if (mqttClient.topics.serviceInvoke($S).equals(topic))", serviceIdentifier)
                            .beginControlFlow("if (messageReceivers != null)")
                            .beginControlFlow("for (" + receiverName + " messageReceiver : messageReceivers)")
                            .addStatement("String msgId = (String) map.get(\"id\")")
                            .addStatement("$T params = ($T) map.get(\"params\")", Map.class, Map.class);
                    List<Map> inputs = (List<Map>) service.get("input");
                    StringBuilder paramsStringBuilder = new StringBuilder();
                    if (null != inputs && !inputs.isEmpty()) {
                        for (Map input : inputs) {
                            String inputIdentifier = (String) input.get("identifier");
                            String paramName = identifierLowerCaseCamel(inputIdentifier);
                            paramsStringBuilder.append(", ").append(paramName);

                            Map dataType = (Map) input.get("dataType");
                            String type = (String) dataType.get("type");
                            addOnServiceInvokeStatement(builder, inputIdentifier, paramName, type, subDevice);
                        }
                    }
                    builder.addStatement("messageReceiver.on" + identifierUpperCaseCamel(serviceIdentifier) + "Invoke(msgId" + paramsStringBuilder.toString() + ")");
                    builder.endControlFlow().endControlFlow();
                }
            }
        }

        builder.endControlFlow();
        return builder.build();
    }

    private void addOnServiceInvokeStatement(CodeBlock.Builder builder, String identifier, String paramName, String type, boolean subDevice) {
        String mapName = subDevice ? "input" : "params";
        switch (type) {
            case "int32":
            case "bitMap":
            case "enum":
                builder.addStatement("$T " + paramName + " = (($T) $L.get(\"" + identifier + "\")).intValue()", Integer.class, Double.class, mapName);
                break;
            case "int64":
            case "date":
                builder.addStatement("$T " + paramName + " = (($T) $L.get(\"" + identifier + "\")).longValue()", Long.class, Double.class, mapName);
                break;
            case "float":
                builder.addStatement("$T " + paramName + " = (($T) $L.get(\"" + identifier + "\")).floatValue()", Float.class, Double.class, mapName);
                break;
            case "double":
                builder.addStatement("$T " + paramName + " = ($T) $L.get(\"" + identifier + "\")", Double.class, Double.class, mapName);
                break;
            case "bool":
                builder.addStatement("$T " + paramName + " = ($T) $L.get(\"" + identifier + "\")", Boolean.class, Boolean.class, mapName);
                break;
            case "string":
                builder.addStatement("$T " + paramName + " = ($T) $L.get(\"" + identifier + "\")", String.class, String.class, mapName);
                break;
            case "struct":
                builder.addStatement("$T " + paramName + " = ($T) $L.get(\"" + identifier + "\")", Map.class, Map.class, mapName);
                break;
            case "array":
                builder.addStatement("$T " + paramName + " = ($T) $L.get(\"" + identifier + "\")", List.class, List.class, mapName);
                break;
        }
    }

    private MethodSpec generateGetAllDesiredPropertiesMethod(List<Map> properties) {

        if (null == properties || properties.isEmpty()) {
            return null;
        }

        MethodSpec.Builder builder = MethodSpec.methodBuilder("getAllDesiredProperties")
                .addJavadoc("获取所有属性期望值")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL);

        StringBuilder sb = new StringBuilder();
        for (Map property : properties) {
            String identifier = (String) property.get("identifier");
            // 平台消息中的键是原标识符，只为 JavaPoet 格式转义 "$"；纯数字标识符不加前缀
            if (identifier.startsWith("$")) {
                identifier = "$" + identifier;
            }
            sb.append("\"").append(identifier).append("\"").append(", ");
        }
        String params;
        if (sb.length() > 1) {
            params = sb.substring(0, sb.length() - 2);
        } else {
            params = sb.toString();
        }
        builder.addStatement("mqttClient.getDesiredProperties(msgId, " + params + ")");

        return builder.build();
    }

    private String generateMessageReceiverMethodCallStatement(Map property, boolean subDevice) {
        StringBuilder sb = new StringBuilder();
        String identifier = (String) property.get("identifier");
        sb.append("messageReceiver.onReceive");
        sb.append(identifierUpperCaseCamel(identifier));
        sb.append("(id");
        if (subDevice) {
            sb.append(", deviceName");
        }
        List<String> params = getMessageReceiverMethodCallParams(property, null);
        for (String param : params) {
            sb.append(", ");
            sb.append(param);
        }

        sb.append(")");

        return sb.toString();
    }

    private List<String> getMessageReceiverMethodCallParams(Map property, Map parentProperty) {

        List<String> params = new ArrayList<>();
        String identifier = (String) property.get("identifier");
        // 平台消息中的键是原标识符，只为 JavaPoet 格式转义 "$"；纯数字标识符不加前缀
        if (identifier.startsWith("$")) {
            identifier = "$" + identifier;
        }
        Map dataType = (Map) property.get("dataType");

        String objectName = "params";

        if (null != parentProperty) {
            String parentIdentifier = (String) parentProperty.get("identifier");
            objectName = "((Map) params.get(\"" + parentIdentifier + "\"))";
        }

        String type = (String) dataType.get("type");
        switch (type) {
            case "int32":
            case "bitMap":
            case "enum":
                params.add("((Double) " + objectName + ".get(\"" + identifier + "\")).intValue()");
                break;
            case "int64":
            case "date":
                params.add("((Double) " + objectName + ".get(\"" + identifier + "\")).longValue()");
                break;
            case "float":
                params.add("((Double) " + objectName + ".get(\"" + identifier + "\")).floatValue()");
                break;
            case "double":
                params.add("(Double) " + objectName + ".get(\"" + identifier + "\")");
                break;
            case "bool":
                params.add("(boolean) " + objectName + ".get(\"" + identifier + "\")");
                break;
            case "string":
                params.add("(String) " + objectName + ".get(\"" + identifier + "\")");
                break;
            case "struct":

                List<Map> items = (List<Map>) dataType.get("specs");
                for (Map map : items) {
                    params.addAll(getMessageReceiverMethodCallParams(map, property));
                }
                break;
            case "array":
                Map specs = (Map) dataType.get("specs");
                Object elementSpecs = specs.get("specs");
                if (elementSpecs instanceof List) {
                    params.add("(List<Map>) " + objectName + ".get(\"" + identifier + "\")");
                } else {
                    TypeName elementType = ((ParameterizedTypeName) getPropertiesArrayParameterSpecs(specs, identifier).get(0).type).typeArguments.get(0);
                    params.add("java.util.Arrays.asList(gson.fromJson(gson.toJson(" + objectName + ".get(\"" + identifier + "\")), " + elementType + "[].class))");
                }
        }

        return params;
    }

    private List<MethodSpec> generateOnReplyMethods(ThingModelObject thingModelObject) {

        List<MethodSpec> methodSpecs = new ArrayList<>();

        if (null != thingModelObject.properties && !thingModelObject.properties.isEmpty()) {
            MethodSpec spec = MethodSpec.methodBuilder("onUploadPropertiesReply")
                    .addJavadoc("收到平台的属性上报响应\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(int.class, "code", Modifier.FINAL)
                    .addParameter(String.class, "msg", Modifier.FINAL)
                    .build();
            methodSpecs.add(spec);

            MethodSpec specDesiredReply = MethodSpec.methodBuilder("onGetPropertyDesiredReply")
                    .addJavadoc("收到平台的期望值获取响应\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(int.class, "code", Modifier.FINAL)
                    .addParameter(Map.class, "data", Modifier.FINAL)
                    .build();
            methodSpecs.add(specDesiredReply);

            MethodSpec specDesiredDeleteReply = MethodSpec.methodBuilder("onPropertyDesiredDeleteReply")
                    .addJavadoc("收到平台的期望值清除响应\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(int.class, "code", Modifier.FINAL)
                    .addParameter(String.class, "msg", Modifier.FINAL)
                    .build();
            methodSpecs.add(specDesiredDeleteReply);
        }

        if (null != thingModelObject.events && !thingModelObject.events.isEmpty()) {
            MethodSpec spec = MethodSpec.methodBuilder("onUploadEventsReply")
                    .addJavadoc("收到平台的事件上报响应\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL)
                    .addParameter(int.class, "code", Modifier.FINAL)
                    .addParameter(String.class, "msg", Modifier.FINAL)
                    .build();
            methodSpecs.add(spec);
        }
        return methodSpecs;
    }

    private List<MethodSpec> generateReceiveTopoMethod() {

        List<MethodSpec> methodSpecs = new ArrayList<>();
        MethodSpec specOnBindSubDevice = MethodSpec.methodBuilder("onBindSubDevice")
                .addJavadoc("收到绑定子设备的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build();
        methodSpecs.add(specOnBindSubDevice);

        MethodSpec specOnDeleteSubDevice = MethodSpec.methodBuilder("onDeleteSubDevice")
                .addJavadoc("收到删除子设备的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .build();
        methodSpecs.add(specOnDeleteSubDevice);

        MethodSpec specOnGetSubDevices = MethodSpec.methodBuilder("onGetSubDevices")
                .addJavadoc("收到获取拓扑关系的响应\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(int.class, "code", Modifier.FINAL)
                .addParameter(String.class, "msg", Modifier.FINAL)
                .addParameter(ParameterizedTypeName.get(javaList, javaMap), "data", Modifier.FINAL)
                .build();
        methodSpecs.add(specOnGetSubDevices);

        MethodSpec specOnSubDevicesChanged = MethodSpec.methodBuilder("onSubDevicesChanged")
                .addJavadoc("收到拓扑关系变化通知\n")
                .addModifiers(Modifier.PUBLIC)
                .addParameter(String.class, "msgId", Modifier.FINAL)
                .addParameter(ParameterizedTypeName.get(javaList, javaMap), "data", Modifier.FINAL)
                .build();
        methodSpecs.add(specOnSubDevicesChanged);

        return methodSpecs;
    }

    private List<MethodSpec> generateReceiveServiceInvokeMethod(List<Map> services, boolean subDevice) {
        if (null == services || services.isEmpty()) {
            return null;
        }

        List<MethodSpec> methodSpecs = new ArrayList<>();

        for (Map service : services) {
            String identifier = (String) service.get("identifier");
            String name = (String) service.get("name");

            MethodSpec.Builder specBuilder = MethodSpec.methodBuilder("on" + identifierUpperCaseCamel(identifier) + "Invoke")
                    .addJavadoc("收到 " + name + " 服务调用\n")
                    .addModifiers(Modifier.PUBLIC)
                    .addParameter(String.class, "msgId", Modifier.FINAL);
            if (subDevice) {
                specBuilder.addParameter(String.class, "productId", Modifier.FINAL)
                        .addParameter(String.class, "deviceName", Modifier.FINAL);
            }

            specBuilder.addParameters(getServicesParameterSpecs(service, specBuilder));

            methodSpecs.add(specBuilder.build());
        }

        return methodSpecs;
    }

    private List<ParameterSpec> getServicesParameterSpecs(Map service, MethodSpec.Builder specBuilder) {

        List<ParameterSpec> parameterSpecs = new ArrayList<>();

        List<Map> inputs = (List<Map>) service.get("input");
        if (null == inputs || inputs.isEmpty()) {
            return parameterSpecs;
        }

        for (Map input : inputs) {

            String parameterName = identifierLowerCaseCamel((String) input.get("identifier"));
            String name = (String) input.get("name");
            specBuilder.addJavadoc("\n@param $L $L", parameterName, name);

            Map dataType = (Map) input.get("dataType");
            String type = (String) dataType.get("type");
            switch (type) {
                case "int32":
                case "bitMap":
                case "enum":
                    parameterSpecs.add(getParameterSpec(Integer.class, parameterName));
                    break;
                case "int64":
                case "date":
                    parameterSpecs.add(getParameterSpec(Long.class, parameterName));
                    break;
                case "float":
                    parameterSpecs.add(getParameterSpec(Float.class, parameterName));
                    break;
                case "double":
                    parameterSpecs.add(getParameterSpec(Double.class, parameterName));
                    break;
                case "bool":
                    parameterSpecs.add(getParameterSpec(Boolean.class, parameterName));
                    break;
                case "string":
                    parameterSpecs.add(getParameterSpec(String.class, parameterName));
                    break;
                case "struct":
                    parameterSpecs.add(getParameterSpec(Map.class, parameterName));
                    break;
                case "array":
                    parameterSpecs.add(getParameterSpec(List.class, parameterName));
                    break;
            }
        }

        return parameterSpecs;
    }

    private String readFileToString(String path) {
        StringBuilder contentBuilder = new StringBuilder();
        BufferedReader br = null;
        try {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(path));
            while ((sCurrentLine = br.readLine()) != null) {
                contentBuilder.append(sCurrentLine);
            }
        } catch (IOException e) {
            // 交给 process 报告编译错误，不以空内容继续
            throw new IllegalStateException("读取物模型文件失败: " + path, e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return contentBuilder.toString();
    }

    private String identifierLowerCaseCamel(String identifier) {

        if (null == identifier) {
            return "";
        }
        if (identifier.startsWith("$")) {
            identifier = identifier.substring(1);
        } else if (isNumber(identifier)) {
            identifier = "identifier" + identifier;
        }
        identifier = identifier.toLowerCase();
        String[] parts = identifier.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            String firstLetter = part.substring(0, 1);
            if (0 == i) {
                part = part.replaceFirst(firstLetter, firstLetter.toLowerCase());
            } else {
                part = part.replaceFirst(firstLetter, firstLetter.toUpperCase());
            }
            sb.append(part);
        }

        return sb.toString();
    }

    private String identifierUpperCaseCamel(String identifier) {

        if (null == identifier) {
            return "";
        }
        if (identifier.startsWith("$")) {
            identifier = identifier.substring(1);
        } else if (isNumber(identifier)) {
            identifier = "identifier" + identifier;
        }
        identifier = identifier.toLowerCase();
        String[] parts = identifier.split("_");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            String firstLetter = part.substring(0, 1);
            part = part.replaceFirst(firstLetter, firstLetter.toUpperCase());
            sb.append(part);
        }

        return sb.toString();
    }

    private boolean isNumber(String s) {
        return s.matches("\\d+");
    }
}
