/*
 * Static store for documents kept as JSON files in Constants.DOCUMENTS_PATH. saveDocument writes
 * one file per call, named by the document type and a timestamp. getUnsentDocuments reads the
 * files back for one type at a time, keyed by File so a caller can pass each one to
 * deleteDocument. Every method is static synchronized, so calls in this JVM never overlap on the
 * directory.
 */
package ru.cynelin.agent.server.data_transfer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.Charsets;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.settings.Constants;

public class DocumentsFileProcessor {
    private static final Logger LOG = LoggerFactory.getLogger(DocumentsFileProcessor.class);

    /**
     * Resolution is one second, giving names like "<type>-dd.MM.yyyy_HH.mm.ss.document".
     */
    private static DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy_HH.mm.ss");

    public static synchronized void saveDocument(DocumentType type, DocumentsRequestData data) {
        try {
            // The directory is created on first use, so saving works on a fresh install.
            if (!Files.exists(Constants.DOCUMENTS_PATH)) {
                Files.createDirectories(Constants.DOCUMENTS_PATH);
            }


            // ZonedDateTime.now() uses the system default time zone for the name.
            Path filePath = Constants.DOCUMENTS_PATH.resolve(type.getFileName() + '-' + FORMATTER.format(ZonedDateTime.now()) + ".document");
            String dataString = ServerMapper.getInstance().getMapper().writeValueAsString(data);
            Files.write(filePath, dataString.getBytes(Charsets.UTF_8));
            LOG.debug("Write document {} with data {}", filePath, dataString);
        } catch (Exception e) {
            LOG.error("Error on write document {} with data {}", type, data);
            // Wrapped as unchecked so the caller learns that the document was not stored.
            throw new RuntimeException(e);
        }
    }

    /**
     * A missing file is not an error, and I/O errors are only logged, so callers never see a
     * failed delete.
     */
    public static synchronized void deleteDocument(File file) {
        Path path = file.toPath();
        try {
            Files.deleteIfExists(path);
            LOG.debug("Delete sent document {} with data", path);
        } catch (IOException e) {
            LOG.error("Error on delete document {}", path, e);
        }
    }

    /**
     * Empties and recreates the directory so later saves find it in place. Only top-level files
     * are removed; a non-empty subdirectory makes the final delete fail, and that failure is
     * logged and ends the pass.
     */
    public static synchronized void deleteAllDocuments() {
        try {
            // a non-empty directory cannot be deleted, so remove its files first
            File[] files = Constants.DOCUMENTS_PATH.toFile().listFiles();
            if (files != null) {
                for (File file : files) {
                    Files.deleteIfExists(file.toPath());
                }
            }
            Files.deleteIfExists(Constants.DOCUMENTS_PATH);
            Files.createDirectories(Constants.DOCUMENTS_PATH);
        } catch (IOException e) {
            LOG.error("Error on delete all documents", e);
        }
    }

    public static synchronized Map<File, ? extends DocumentsRequestData> getUnsentDocuments() {
        try {
            File[] foundFiles = Constants.DOCUMENTS_PATH.toFile().listFiles();
            // listFiles gives null when the directory is missing or cannot be listed.
            if (foundFiles == null) {
                return Collections.emptyMap();
            }

            // only the documents of the first type that has any files are returned
            Map<File, DocumentsRequestData> result = new HashMap<>();
            // Types are tried in enum declaration order; a type whose files all fail to read is
            // passed over for the next one.
            for (DocumentType type : DocumentType.values()) {
                boolean found = false;
                for (File file : foundFiles) {
                    if (file.getName().startsWith(type.getFileName())) {
                        // A file that cannot be read is skipped, so the others are still sent.
                        try {
                            result.put(file, readContent(type, file));
                            found = true;
                        } catch (Exception e) {
                            LOG.error("Error on read document {}", file, e);
                        }
                    }
                }

                // found is set only by a successful read, so unreadable files alone never end the
                // search.
                if (found) {
                    return result;
                }
            }
        } catch (Exception e) {
            LOG.error("Error on get documents", e);
        }

        return Collections.emptyMap();
    }

    private static DocumentsRequestData readContent(DocumentType type, File file) throws IOException {
        String content = new String(Files.readAllBytes(file.toPath()), Charsets.UTF_8);
        // The whole document body is logged at info level.
        LOG.info("Read result: {}", content);

        switch (type) {
            // Only registration documents can be read; any other type throws, which skips the
            // file.
            case REGISTRATION:
                // Parsed into the data class that the document type names.
                return ServerMapper.getInstance().createAnyData(content, type.getDataClass());
            default:
                throw new RuntimeException("Unknown data type " + type);
        }
    }
}
