/*
 * Holds one configured Jackson ObjectMapper for the whole agent. getMapper exposes it for direct
 * use, and createAnyData reads either a JSON string or an already parsed tree into a given class
 * with the same settings. Because only fields are mapped, renaming a field changes its JSON key,
 * while adding a getter changes nothing.
 */
package ru.cynelin.agent.server;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

/**
 * The one Jackson mapper for server bodies, .document and .tsk files. Objects are read and written
 * by their fields only, so getters and setters add no JSON keys. Dates go out as ISO strings.
 */
public final class ServerMapper {

    /**
     * Created when the class loads; every caller gets this same mapper.
     */
    private static final ServerMapper INSTANCE = new ServerMapper();

    private final ObjectMapper mapper;

    private ServerMapper() {
        // With unknown properties ignored, extra keys in replies or files are skipped instead of
        // failing the read. JavaTimeModule handles java.time types, and with timestamps disabled
        // they are written as ISO text. ANY field visibility includes private fields.
        mapper = new ObjectMapper()
                .registerModule(new JavaTimeModule())
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .setVisibility(PropertyAccessor.GETTER, Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, Visibility.NONE)
                .setVisibility(PropertyAccessor.SETTER, Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, Visibility.ANY);
    }

    public static ServerMapper getInstance() {
        return INSTANCE;
    }

    public ObjectMapper getMapper() {
        return mapper;
    }

    public <T> T createAnyData(String json, Class<T> type) throws IOException {
        // Throws IOException for malformed JSON or a value that does not fit the type.
        return mapper.readValue(json, type);
    }

    public <T> T createAnyData(JsonNode node, Class<T> type) throws IOException {
        // Converts a tree that has already been parsed, such as one node of a larger reply, using
        // the same settings.
        return mapper.treeToValue(node, type);
    }
}
