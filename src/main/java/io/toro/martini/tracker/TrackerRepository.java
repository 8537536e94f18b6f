/*
 * Declares the document tracker's operations: documents are saved, found and deleted by internal
 * id and grouped by type. Each document carries states, log entries, key/value properties and
 * parent/child links to other documents by internal id. Single lookups return Optional, while
 * document and type listings are paged through Pageable and Page. State content goes in as an
 * InputStream and is copied out to a caller's OutputStream rather than returned as an array.
 */
package io.toro.martini.tracker;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Optional;

/**
 * Stores the documents that pass through integrations, with their types, states, logs, properties and links.
 */
public interface TrackerRepository {

    Page<Document> findDocuments(Pageable pageable);

    Page<Document> findDocumentsByType(String typeId, Pageable pageable);

    Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable);

    Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable);

    Page<Document.Type> findTypes(Pageable pageable);

    Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable);

    void saveDocument(Document document);

    boolean documentExists(String documentInternalId);

    Optional<Document> findDocumentByInternalId(String documentInternalId);

    boolean deleteDocumentByInternalId(String documentInternalId);

    boolean deleteType(String documentTypeId);

    /**
     * Deletes the documents whose time lies between {@code start} and {@code end}; -1 leaves that side open.
     */
    long deleteDocumentByTimeReceived(long start, long end);

    void saveType(Document.Type type);

    boolean typeExists(String documentTypeId);

    Optional<Document.Type> findTypeById(String typeId);

    void saveState(String documentInternalId, Document.State state);

    /**
     * This overload stores content along with the state; the one without a stream saves the state
     * alone.
     */
    void saveState(String documentInternalId, Document.State state, InputStream content);

    Optional<Document.State> findCurrentState(String documentInternalId);

    /**
     * Writes the current state's content into outputStream and returns the state itself.
     */
    Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream);

    Optional<Document.State> findState(Long stateId);

    Optional<Document.State> findState(Long stateId, OutputStream outputStream);

    Collection<Document.State> findStates(String documentInternalId);

    void saveLog(String documentInternalId, Document.Log log);

    void saveLogs(String documentInternalId, Collection<Document.Log> logs);

    Collection<Document.Log> findLogs(String documentInternalId);

    Optional<String> getProperty(String documentInternalId, String key);

    void saveProperty(String documentInternalId, String key, String value);

    String removeProperty(String documentInternalId, String key);

    Collection<Document.Property> findProperties(String documentInternalId);

    void addParent(String documentInternalId, String parentDocumentInternalId);

    Collection<String> findParents(String documentInternalId);

    boolean removeParent(String documentInternalId, String parentDocumentInternalId);

    /**
     * Like addParent, both arguments are internal ids; the example links doc-2 under doc-1 with
     * this call.
     */
    void addChild(String documentInternalId, String childDocumentInternalId);

    Collection<String> findChildren(String documentInternalId);

    boolean removeChild(String documentInternalId, String childDocumentInternalId);
}
