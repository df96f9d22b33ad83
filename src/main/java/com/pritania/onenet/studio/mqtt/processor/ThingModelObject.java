/*
 * Holds a thing model's properties, events and services as lists of untyped maps.
 */
package com.pritania.onenet.studio.mqtt.processor;

import java.util.List;
import java.util.Map;

public class ThingModelObject {
    public List<Map> properties;
    public List<Map> events;
    public List<Map> services;
}
