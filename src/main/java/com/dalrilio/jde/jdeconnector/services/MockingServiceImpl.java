/*
 * Records and replays backend call results as JSON files in a fixed folder, so a call can be
 * answered from disk instead of a live call. Each file name joins a kind prefix (mock_ for
 * results, mockException_ for error texts), the operation name and the caller's int hash of the
 * inputs, zero-padded to ten digits. The save, exist and read methods therefore meet only when
 * given the same operation and hash. createMockFolderIfNotExist must run before any save, since
 * writing into a missing folder ends in an IOException. Every I/O or JSON failure is rethrown as
 * JDESingleConnectionException with the cause kept.
 */
package com.dalrilio.jde.jdeconnector.services;

import com.dalrilio.atina.jdeconnectorservice.exception.JDESingleConnectionException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MockingServiceImpl {

    /**
     * The trailing slash is needed because file names are appended by plain string concatenation.
     */
    private static final String MOCK_FOLDER = "/tmp/jde/mock/";

    public static void createMockFolderIfNotExist() {
        File folder = new File(MOCK_FOLDER);
        if (!folder.exists()) {
            // mkdirs also creates missing parent folders; a false result after the exists check
            // means the folder could not be made, and that is treated as fatal.
            boolean created = folder.mkdirs();
            if (!created) {
                throw new JDESingleConnectionException("No se pudo crear la carpeta de mocks en: " + MOCK_FOLDER);
            }
        }
    }

    /**
     * Writes the result map as a JSON object to mock_<operation>_<hash>.json, replacing any
     * earlier file for the same key; readMockingResponse is its counterpart.
     */
    public static void saveMockingResponse(HashMap<String, Object> returnValues, String operation,
            int hashinputValues) {
        ObjectMapper mapper = new ObjectMapper();
        // The naming strategy and disabled annotations are set the same way in every method here,
        // so property names written by a save match those expected by a read.
        mapper.setPropertyNamingStrategy(new JDEServiceImpl.MyNamingStrategy());
        mapper.configure(MapperFeature.USE_ANNOTATIONS, false);

        int desiredLength = 10;
        try {
            // Pads with zeros to ten characters: hash 12345 becomes 0000012345, while -5 becomes
            // -000000005, so negative hashes still map to distinct names.
            String paddedNumber = String.format("%0" + desiredLength + "d", hashinputValues);
            mapper.writeValue(Paths.get(MOCK_FOLDER + "mock_" + operation + "_" + paddedNumber + ".json").toFile(),
                    returnValues);
        } catch (JsonProcessingException ex) {
            throw new JDESingleConnectionException("Cannot Create Mocking Response: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new JDESingleConnectionException("Cannot Save Mocking Response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Stores the error message as a JSON string literal, so a later readMockingException returns
     * the exact text for the same operation and hash.
     */
    public static void saveMockingException(String returnValues, String operation, int hashinputValues) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.setPropertyNamingStrategy(new JDEServiceImpl.MyNamingStrategy());
        mapper.configure(MapperFeature.USE_ANNOTATIONS, false);

        int desiredLength = 10;
        try {
            String paddedNumber = String.format("%0" + desiredLength + "d", hashinputValues);
            mapper.writeValue(
                    Paths.get(MOCK_FOLDER + "mockException_" + operation + "_" + paddedNumber + ".json").toFile(),
                    returnValues);
        } catch (JsonProcessingException ex) {
            throw new JDESingleConnectionException("Cannot Create Mocking Response: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new JDESingleConnectionException("Cannot Save Mocking Response: " + ex.getMessage(), ex);
        }
    }

    /**
     * Only checks that the file exists; callers should test this before readMockingException,
     * which throws when the file is absent.
     */
    public static boolean existMockingException(String operation, int hashinputValues) {
        int desiredLength = 10;
        String paddedNumber = String.format("%0" + desiredLength + "d", hashinputValues);
        File exceptionMocking = Paths.get(MOCK_FOLDER + "mockException_" + operation + "_" + paddedNumber + ".json")
                .toFile();
        return exceptionMocking.exists();

    }

    public static String readMockingException(String operation, int hashinputValues) {
        String returnValue = null;
        ObjectMapper mapper = new ObjectMapper();
        int desiredLength = 10;
        mapper.setPropertyNamingStrategy(new JDEServiceImpl.MyNamingStrategy());
        mapper.configure(MapperFeature.USE_ANNOTATIONS, false);
        try {
            String paddedNumber = String.format("%0" + desiredLength + "d", hashinputValues);
            returnValue = mapper.readValue(
                    Paths.get(MOCK_FOLDER + "mockException_" + operation + "_" + paddedNumber + ".json").toFile(),
                    String.class);
        } catch (JsonProcessingException ex) {
            throw new JDESingleConnectionException("Cannot Read Mocking Exception: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new JDESingleConnectionException("Cannot Read Mocking Exception: " + ex.getMessage(), ex);
        }
        return returnValue;
    }

    /**
     * Rebuilds the result map from the JSON object, turning date-shaped nested objects back into
     * java.time values instead of leaving them as maps.
     */
    public static HashMap<String, Object> readMockingResponse(String operation, int hashinputValues) {
        HashMap<String, Object> returnValue = new HashMap<String, Object>();
        ObjectMapper mapper = new ObjectMapper();
        int desiredLength = 10;
        mapper.setPropertyNamingStrategy(new JDEServiceImpl.MyNamingStrategy());
        mapper.configure(MapperFeature.USE_ANNOTATIONS, false);

        try {
            String paddedNumber = String.format("%0" + desiredLength + "d", hashinputValues);
            File jsonFile = Paths.get(MOCK_FOLDER + "mock_" + operation + "_" + paddedNumber + ".json").toFile();

            // 1) Carga raíz
            JsonNode root = mapper.readTree(jsonFile);

            // 2) Recorrer cada entrada del HashMap
            Iterator<Map.Entry<String, JsonNode>> fields = root.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> entry = fields.next();
                JsonNode node = entry.getValue();

                // The full date-time test comes first because a date-time object also carries the
                // three date fields and would otherwise be read as a LocalDate. Only whole seconds
                // are kept, so any fraction of a second is dropped.
                if (node.has("year") && node.has("monthValue") && node.has("dayOfMonth")
                        && node.has("hour") && node.has("minute") && node.has("second")) {
                    LocalDateTime ldt = LocalDateTime.of(
                            node.get("year").asInt(),
                            node.get("monthValue").asInt(),
                            node.get("dayOfMonth").asInt(),
                            node.get("hour").asInt(),
                            node.get("minute").asInt(),
                            node.get("second").asInt());
                    returnValue.put(entry.getKey(), ldt);

                } else if (node.has("year") && node.has("monthValue") && node.has("dayOfMonth")) {
                    LocalDate ld = LocalDate.of(
                            node.get("year").asInt(),
                            node.get("monthValue").asInt(),
                            node.get("dayOfMonth").asInt());
                    returnValue.put(entry.getKey(), ld);

                } else {
                    // Anything else becomes Jackson's plain types: objects as maps, arrays as
                    // lists, and text, numbers, booleans or null as themselves.
                    returnValue.put(entry.getKey(), mapper.treeToValue(node, Object.class));
                }
            }

        } catch (JsonProcessingException ex) {
            throw new JDESingleConnectionException("Cannot Read Mocking Response: " + ex.getMessage(), ex);
        } catch (IOException ex) {
            // A missing file lands here, so a call with no recorded mock fails rather than
            // returning an empty map.
            throw new JDESingleConnectionException("Cannot Read Mocking Response: " + ex.getMessage(), ex);
        }
        return returnValue;
    }

}
