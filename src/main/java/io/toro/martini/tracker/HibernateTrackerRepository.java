/*
 * Stores tracked documents and their types, states, logs, properties and parent–child links
 * through Hibernate, and converts between persistence entities and the Document model with Guava
 * converters built once in the constructor. Every public method opens its own session from the
 * shared session factory and closes it with try-with-resources, so no entity stays attached
 * between calls. Paged lookups first run a distinct count and return an empty page when it is
 * zero; only then do they fetch one page using the Pageable's offset and size. Document deletions
 * run in a transaction that also asks a delegate repository to delete the same documents before
 * committing, so a failure on either side rolls back the database changes.
 */
package io.toro.martini.tracker;

import static com.google.common.base.Preconditions.checkArgument;

import com.google.common.base.Converter;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import io.toro.common.data.DefaultPage;
import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.NoResultException;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CommonAbstractCriteria;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.From;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

import org.apache.tika.io.NullInputStream;
import org.apache.tika.io.NullOutputStream;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.TransientPropertyValueException;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.query.Query;
import org.hibernate.query.criteria.internal.OrderImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HibernateTrackerRepository implements TrackerRepository {

    private static final Logger logger = LoggerFactory.getLogger(HibernateTrackerRepository.class);
    private final SessionFactory sessionFactory;
    /**
     * Converters from entity to model; their reverse() is used on the save paths. The document
     * converter receives the other four converters.
     */
    private final Converter<TypeEntity, Document.Type> typeConverter;
    private final Converter<PropertyEntity, Document.Property> propertyConverter;
    private final Converter<StateEntity, Document.State> stateConverter;
    private final Converter<LogEntity, Document.Log> logConverter;
    private final Converter<DocumentEntity, Document> documentConverter;
    /**
     * A second repository that is told to delete the same documents inside the two document-delete
     * transactions; no lookup or save here consults it.
     */
    private final TrackerRepository delegateRepository;
    /**
     * Fallback flush interval for saveLogs, used only when the session reports no JDBC batch size.
     */
    private int batchSize = 20;

    /**
     * Both the session factory and the delegate are required; a null for either throws
     * NullPointerException with the given message.
     */
    HibernateTrackerRepository(SessionFactory sessionFactory, TrackerRepository delegateRepository) {
        this.sessionFactory = Objects.requireNonNull(sessionFactory, "null session factory");
        typeConverter = new TypeConverter();
        propertyConverter = new PropertyConverter();
        stateConverter = new StateConverter();
        logConverter = new LogConverter();
        documentConverter = new DocumentConverter(typeConverter,
                stateConverter,
                propertyConverter,
                logConverter);
        this.delegateRepository = Objects.requireNonNull(delegateRepository, "null delegate repository");
    }

    /**
     * Used as the modulus in saveLogs whenever the session has no JDBC batch size, so it must be
     * positive there.
     */
    void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    @Override
    public Page<Document> findDocuments(Pageable pageable) {
        // A null start time becomes the epoch-millisecond bound 0 in findDocumentsLaterThan, so
        // this lists documents whose own timestamp, or a related row's time, is after 0.
        return findDocumentsLaterThan(null, pageable);
    }

    @Override
    public Page<Document> findDocumentsByType(String typeId, Pageable pageable)
    {
        // A null or empty type id returns an empty page without opening a session.
        if (Strings.isNullOrEmpty(typeId)) {
            return Page.empty();
        }

        try (Session session = sessionFactory.openSession()) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<DocumentEntity> from = countQuery.from(DocumentEntity.class);

            // Filters on the id of the associated type, so callers pass only the id string rather
            // than a type entity.
            final Predicate isOfType = cb.equal(from.get("type").get("id"), typeId);

            countQuery.select(cb.countDistinct(from))
                    .where(isOfType);

            Query<Long> countByTypeQuery = session.createQuery(countQuery);
            final Long total = countByTypeQuery.getSingleResult();

            // A zero count skips the fetch query entirely and returns Page.empty() instead of a
            // page built from the requested pageable.
            if (total == 0) {
                return Page.empty();
            }

            // Each CriteriaQuery owns its own from clause, so the fetch gets a fresh root and the
            // type predicate is rebuilt against it rather than reusing isOfType.
            final CriteriaQuery<DocumentEntity> fetchQuery = cb.createQuery(DocumentEntity.class);
            from = fetchQuery.from(DocumentEntity.class);

            fetchQuery.select(from)
                    .where(cb.equal(from.get("type").get("id"), typeId));

            // No ordering is applied, so the order of rows across pages is whatever the database
            // returns.
            final Query<DocumentEntity> query = session.createQuery(fetchQuery)
                    .setFirstResult(pageable.getOffset())
                    .setMaxResults(pageable.getPageSize());

            try {
                final List<Document> documents = query.getResultList().stream()
                        .map(documentConverter)
                        .collect(Collectors.toList());
                return new DefaultPage<>(documents, pageable, total);
            } catch (NoResultException noResult) {
                return Page.empty();
            }
        }
    }

    @Override
    public Page<Document> findDocumentsLaterThan(LocalDateTime localDateTime, Pageable pageable) {
        // With no time the bound stays 0. Otherwise the local date-time is read in the JVM default
        // zone and turned into epoch milliseconds; for example, 1970-01-01T00:00:01 in a UTC zone
        // gives 1000.
        long startTimestamp = 0L;
        if (localDateTime != null) {
            startTimestamp = localDateTime.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }

        try (Session session = sessionFactory.openSession()) {

            // The count and the fetch share one HQL body and differ only in their select prefix,
            // so both see exactly the same filter.
            String countPrefix = "SELECT Count (distinct d) ";
            String fetchPrefix = "SELECT distinct d ";
            // Left joins keep documents that have no logs, states, properties or links, so their
            // own timestamp can still match. A document matches when it, or any related row, was
            // received after the bound. Joining several collections multiplies rows: 3 logs and 2
            // states give 6 rows for one document, which is why both selects use distinct.
            String body = "FROM DocumentEntity d " +
                    " LEFT JOIN d.logs l " +
                    " LEFT JOIN d.states s " +
                    " LEFT JOIN d.properties p" +
                    " LEFT JOIN d.parentDocuments pd" +
                    " LEFT JOIN d.childDocuments cd where " +
                    "d.timestamp > :time_received " +
                    " OR l.timeReceived > :time_received " +
                    " OR s.timeReceived > :time_received " +
                    " OR p.timeReceived > :time_received " +
                    " OR pd.timeReceived > :time_received " +
                    " OR cd.timeReceived > :time_received ";

            // These are untyped queries, so the count is cast to Long and the fetched rows pass
            // through the converter as raw objects.
            Query countQuery = session.createQuery(countPrefix + body);
            Query fetchQuery = session.createQuery(fetchPrefix + body);

            // The same named parameter appears six times in the body, and one binding fills all of
            // them.
            countQuery.setParameter("time_received", startTimestamp);
            fetchQuery.setParameter("time_received", startTimestamp);

            final Long total = (Long) countQuery.getSingleResult();

            if (total == 0) {
                return Page.empty();
            }

            // Paging is applied to the distinct fetch only; the count above gives the page's
            // total.
            fetchQuery.setMaxResults(pageable.getPageSize());
            fetchQuery.setFirstResult(pageable.getOffset());

            final List<Document> documents = (List<Document>) fetchQuery.getResultList().stream()
                    .map(documentConverter)
                    .collect(Collectors.toList());

            return new DefaultPage<>(documents, pageable, total);
        }
    }

    @Override
    public Page<Document> findDocumentsBetween(LocalDateTime startDate, LocalDateTime endDate, Pageable pageable) {
        // Both bounds are required and may be equal. A null or reversed range throws
        // IllegalArgumentException before any session opens.
        checkArgument(startDate != null, "Start date should not be null.");
        checkArgument(endDate != null, "End date should not be null.");
        checkArgument(endDate.isAfter(startDate) || endDate.isEqual(startDate),
                "End date cannot be earlier than start date.");

        // Both bounds are converted to epoch milliseconds in the same JVM default zone.
        final ZoneId zoneId = ZoneId.systemDefault();
        long startTimestamp = startDate.atZone(zoneId).toInstant().toEpochMilli();
        long endTimestamp = endDate.atZone(zoneId).toInstant().toEpochMilli();

        try (Session session = sessionFactory.openSession()) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<DocumentEntity> from = countQuery.from(DocumentEntity.class);

            // Inclusive on both ends: with start and end both equal to 5000, only documents
            // stamped exactly 5000 match.
            final Predicate isOnOrAfterStart = cb.greaterThanOrEqualTo(from.<Long>get("timestamp"), startTimestamp);
            final Predicate isOnOrBeforeEnd = cb.lessThanOrEqualTo(from.<Long>get("timestamp"), endTimestamp);

            countQuery.select(cb.countDistinct(from))
                    .where(isOnOrAfterStart, isOnOrBeforeEnd);

            Query<Long> countBetweenQuery = session.createQuery(countQuery);
            final Long total = countBetweenQuery.getSingleResult();

            if (total == 0) {
                return Page.empty();
            }

            // A fresh root for the fetch query, with both range predicates rebuilt against it so
            // the page matches the counted set.
            final CriteriaQuery<DocumentEntity> fetchQuery = cb.createQuery(DocumentEntity.class);
            from = fetchQuery.from(DocumentEntity.class);

            fetchQuery.select(from)
                    .where(cb.greaterThanOrEqualTo(from.<Long>get("timestamp"), startTimestamp),
                            cb.lessThanOrEqualTo(from.<Long>get("timestamp"), endTimestamp));

            final Query<DocumentEntity> query = session.createQuery(fetchQuery)
                    .setFirstResult(pageable.getOffset())
                    .setMaxResults(pageable.getPageSize());

            try {
                final List<Document> documents = query.getResultList().stream()
                        .map(documentConverter)
                        .collect(Collectors.toList());
                return new DefaultPage<>(documents, pageable, total);
            } catch (NoResultException noResult) {
                return Page.empty();
            }
        }
    }

    @Override
    public Page<Document.Type> findTypes(Pageable pageable) {
        // Delegates with an empty search param; predicateFor adds a name filter only when that
        // param's name is non-empty.
        return findTypes(DocumentTypeSearchParam.empty(), pageable);
    }

    @Override
    public Page<Document.Type> findTypes(DocumentTypeSearchParam params, Pageable pageable)
    {
        try( Session session = sessionFactory.openSession()) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<TypeEntity> type = countQuery.from(TypeEntity.class);

            // The same search predicate is built once per root, so the count and the fetched page
            // agree.
            countQuery.select(cb.countDistinct(type))
                    .where(predicateFor(cb, type, params));

            final Long total = session.createQuery(countQuery)
                    .getSingleResult();

            if (total == 0) {
                return Page.empty();
            }

            final CriteriaQuery<TypeEntity> fetchQuery = cb.createQuery(TypeEntity.class);
            type = fetchQuery.from(TypeEntity.class);

            fetchQuery.select(type)
                    .where(predicateFor(cb, type, params));

            final Query<TypeEntity> q = session.createQuery(fetchQuery);

            q.setFirstResult(pageable.getOffset());
            q.setMaxResults(pageable.getPageSize());

            final List<Document.Type> types = q.getResultList().stream()
                    .map(typeConverter)
                    .collect(Collectors.toList());
            return new DefaultPage<>(types, pageable, total);
        }
    }

    private Predicate predicateFor(CriteriaBuilder cb, From<?, ?> from, DocumentTypeSearchParam params)
    {
        final List<Predicate> predicates = new LinkedList<>();

        // A null params object or a blank name adds nothing. and() over zero predicates is an
        // always-true conjunction, so every type matches.
        if ( params != null ) {
            if (!Strings.isNullOrEmpty(params.name())) {
                // Wraps the name in % for a substring match, so "inv" matches "invoice". Any % or
                // _ inside the given name also acts as a wildcard.
                predicates.add(cb.like(from.get("name"), "%" + params.name() + "%"));
            }
        }

        return cb.and(predicates.toArray(new Predicate[0]));
    }

    @Override
    public void saveDocument(Document document) {
        // Conversion happens before the session opens, so a conversion failure surfaces before any
        // database work.
        DocumentEntity entity = documentConverter.reverse().convert(document);
        try {
            try (Session session = sessionFactory.openSession()) {
                // saveOrUpdate plus flush writes at once without an explicit transaction; the
                // entity is detached when the session closes.
                session.saveOrUpdate(entity);
                session.flush();
            }
        } catch (TransientPropertyValueException ex) {
            // Hibernate raises TransientPropertyValueException when the saved entity references an
            // unsaved associated entity. It becomes an IllegalArgumentException naming the
            // document, and also naming the type id when the missing reference is the type.
            if ("type".equals(ex.getPropertyName())) {
                throw new IllegalArgumentException("Unable to save document '"
                        + document.internalId() + "' because type '" + document.type().id()
                        + "' does not exist.");
            }
            throw new IllegalArgumentException("Unable to save document '"
                    + document.internalId() + "' because value for property '"
                    + ex.getPropertyName() + "' does not exist.");
        }
    }

    @Override
    public boolean documentExists(String documentInternalId)
    {
        try (Session session = sessionFactory.openSession()) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<DocumentEntity> from = countQuery.from(DocumentEntity.class);

            // in() with a single value acts as an equality test. Counting avoids loading and
            // converting the entity just to answer existence.
            countQuery.select(cb.countDistinct(from))
                    .where(from.get("internalId").in(documentInternalId));

            final Query<Long> query = session.createQuery(countQuery);
            final Long count = query.getSingleResult();

            return count > 0L;
        }
    }

    @Override
    public Optional<Document> findDocumentByInternalId(String documentInternalId) {
        try( Session session = sessionFactory.openSession() ) {
            // Looks the document up by identifier; a missing row gives null, which becomes an
            // empty Optional.
            DocumentEntity documentEntity = session.get(DocumentEntity.class, documentInternalId);
            Document document = null;
            if (documentEntity != null) {
                document = documentConverter.convert(documentEntity);
            }
            return Optional.ofNullable(document);
        }
    }

    @Override
    public boolean deleteDocumentByInternalId(String documentInternalId)
    {
        // A null or empty id returns false without touching the database.
        if ( Strings.isNullOrEmpty(documentInternalId) ) {
            return false;
        }
        try (Session session = sessionFactory.openSession()) {
            final Transaction transaction = session.getTransaction();
            try {
                // The entity delete and the delegate delete share this transaction. Any exception
                // from the lookup, the delegate, the flush or the commit is logged, rolled back
                // and reported as false.
                transaction.begin();
                final DocumentEntity document = session.get(DocumentEntity.class, documentInternalId);
                if ( document == null ) {
                    return false;
                }
                session.delete(document);
                // The delegate runs before flush, so if it fails, a delete not yet written to the
                // database is rolled back.
                delegateRepository.deleteDocumentByInternalId(documentInternalId);
                session.flush();
                transaction.commit();
                return true;
            }
            catch (Exception exception) {
                logger.warn("Failed to delete document due to an exception, rolling back changes.", exception);
                transaction.rollback();
            }
        }
        return false;
    }

    @Override
    public boolean deleteType(String documentTypeId)
    {
        try (Session session = sessionFactory.openSession()) {
            // Returns false when no type has that id; otherwise it deletes and flushes at once,
            // with no explicit transaction.
            final TypeEntity type = session.get(TypeEntity.class, documentTypeId);
            if ( type == null ) {
                return false;
            }
            session.delete(type);
            session.flush();
            return true;
        }
    }

    @Override
    public long deleteDocumentByTimeReceived(long start, long end)
    {
        try (Session session = sessionFactory.openSession())
        {
            final CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaDelete<DocumentEntity> documentDelete = builder.createCriteriaDelete(DocumentEntity.class);

            Root<DocumentEntity> entityRoot = documentDelete.from(DocumentEntity.class);

            // The document predicate is built outside the try, so an inverted range (start not
            // before end) throws IllegalArgumentException to the caller before any transaction
            // starts.
            Predicate predicate = getPredicate(start, end, entityRoot, builder);

            // With both bounds -1 the predicate is null and the delete has no where clause, so
            // every document is deleted; the related-row deletes below likewise select all
            // documents.
            if (predicate != null)
            {
                documentDelete.where(predicate);
            }

            final Transaction transaction = session.getTransaction();
            try
            {
                transaction.begin();

                // Delete the related entities before the documents themselves
                session.createQuery(createStateContentCriteriaDelete(start, end, session)).executeUpdate();
                // State content goes first because it refers to states through its documentState
                // link. States, logs and properties then go by matching their document's
                // internalId against the same time-range subquery that selects the documents.
                session.createQuery(createCriteriaDeleteByTimeReceived(start, end, session, StateEntity.class)).executeUpdate();
                session.createQuery(createCriteriaDeleteByTimeReceived(start, end, session, LogEntity.class)).executeUpdate();
                session.createQuery(createCriteriaDeleteByTimeReceived(start, end, session, PropertyEntity.class)).executeUpdate();

                Query query = session.createQuery(documentDelete);

                // Bulk deletes bypass the session and entity cascades, which is why each related
                // table is cleared explicitly first. Only the document row count is returned:
                // deleting 3 documents that have 10 logs returns 3.
                int affectedRows = query.executeUpdate();

                // The delegate deletes the same range before commit, so if it fails, all five bulk
                // deletes roll back and the method returns 0.
                delegateRepository.deleteDocumentByTimeReceived(start, end);
                transaction.commit();
                return affectedRows;
            }
            catch (Exception exception)
            {
                logger.warn("Failed to delete documents due to an exception, rolling back changes.", exception);
                transaction.rollback();
            }
        }
        return 0;
    }

    @Override
    public void saveType(Document.Type type) {
        try (Session session = sessionFactory.openSession()) {
            // Unlike saveDocument, exceptions from saveOrUpdate or flush propagate here unchanged.
            session.saveOrUpdate(typeConverter.reverse().convert(type));
            session.flush();
        }
    }

    @Override
    public boolean typeExists(String documentTypeId) {
        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<Long> countQuery = cb.createQuery(Long.class);
            Root<TypeEntity> from = countQuery.from(TypeEntity.class);

            // in() with one value compares the type id for equality; any count above zero means
            // the type exists.
            countQuery.select(cb.countDistinct(from))
                    .where(from.get("id").in(documentTypeId));

            final Query<Long> query = session.createQuery(countQuery);
            final Long count = query.getSingleResult();

            return count > 0L;
        }
    }

    @Override
    public Optional<Document.Type> findTypeById(String typeId) {
        try( Session session = sessionFactory.openSession() ) {
            // A lookup by identifier; an unknown id gives null, which becomes an empty Optional.
            final TypeEntity typeEntity = session.get(TypeEntity.class, typeId);
            Document.Type type = null;
            if (typeEntity != null) {
                type = typeConverter.convert(typeEntity);
            }
            return Optional.ofNullable(type);
        }
    }

    @Override
    public void saveState(String documentInternalId,
                          Document.State state) {
        // A zero-length NullInputStream yields an empty content array, so the state is saved with
        // content size 0.
        saveState(documentInternalId, state, new NullInputStream(0L));
    }

    @Override
    public void saveState(String documentInternalId,
                          Document.State state,
                          InputStream content)
    {
        // A new entity holding only the internal id serves as the reference. If no document with
        // that id is persisted, Hibernate's TransientPropertyValueException on "document" is
        // turned into an IllegalArgumentException below.
        DocumentEntity documentEntity = new DocumentEntity(documentInternalId);
        StateEntity stateEntity = stateConverter.reverse().convert(state);
        stateEntity.setDocument(documentEntity);

        try {
            try (Session session = sessionFactory.openSession())
            {
                // The whole stream is read into memory before saving. An IOException is logged and
                // yields an empty array, so the state is still saved, with size 0.
                final byte[] contentBytes = getContentAsBytes(documentInternalId, state.name(), content);

                // The recorded size is the byte count actually read; for example, a 2048-byte
                // stream gives 2048.
                stateEntity.setContentSize(contentBytes.length);
                session.saveOrUpdate(stateEntity);

                // The content is saved as its own entity after the state, holding the bytes and
                // the state's content file name; one flush then writes both.
                final StateContentEntity contentEntity = stateEntity.getContent();
                contentEntity.setContent(contentBytes);
                contentEntity.setFilename(state.contentFileName());
                session.saveOrUpdate(contentEntity);
                session.flush();
            }
        } catch (TransientPropertyValueException ex) {
            if ("document".equals(ex.getPropertyName())) {
                throw new IllegalArgumentException("Persisting the state '" + state.name() + "' requires " +
                        "that the document '" + documentInternalId + "' is properly persisted");
            }
            // Other missing references are rethrown unchanged.
            throw ex;
        }
    }

    private byte[] getContentAsBytes(String internalId, String stateName, InputStream content)
    {
        try
        {
            // Reads the stream to its end without closing it, so the caller keeps ownership of the
            // stream.
            return ByteStreams.toByteArray(content);
        }
        catch (IOException ioException)
        {
            logger.warn("Failed to copy contents of state '{}' of document '{}'s " +
                    "due to i/o exception, returning empty byte array.", stateName, internalId, ioException);
            return new byte[0];
        }
    }

    @Override
    public Optional<Document.State> findCurrentState(String documentInternalId) {
        // NullOutputStream discards the content, so only the state's metadata comes back.
        return findCurrentState(documentInternalId, new NullOutputStream());
    }

    @Override
    public Optional<Document.State> findCurrentState(String documentInternalId, OutputStream outputStream) {
        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<StateEntity> fetchQuery = cb.createQuery(StateEntity.class);
            final Root<StateEntity> from = fetchQuery.from(StateEntity.class);

            // Orders by timeReceived descending and keeps one row, so the newest state wins. When
            // two states share the latest time, the database picks between them.
            fetchQuery.select(from)
                    .where(from.get("document").get("internalId").in(documentInternalId))
                    .orderBy(new OrderImpl(from.get("timeReceived")).reverse());

            final Query<StateEntity> query = session.createQuery(fetchQuery).setMaxResults(1);

            try {
                // getSingleResult throws NoResultException when the document has no states, which
                // maps to an empty Optional.
                final StateEntity entity = query.getSingleResult();
                final StateContentEntity contentEntity = entity.getContent();
                try
                {
                    // Content bytes are written to the caller's stream before conversion. A write
                    // failure is only logged and the state is still returned; the stream is
                    // neither flushed nor closed here.
                    if (contentEntity != null)
                    {
                        outputStream.write(contentEntity.getContent());
                    }
                }
                catch (IOException ioException)
                {
                    logger.warn("Could not read content of state '{} - {}' because: {}", documentInternalId, entity.getName(), ioException.getMessage());
                }

                final Document.State state = stateConverter.convert(entity);
                return Optional.ofNullable(state);
            } catch (NoResultException noResult) {
                return Optional.empty();
            }
        }
    }

    @Override
    public Optional<Document.State> findState(Long stateId) {
        return findState(stateId, new NullOutputStream());
    }

    @Override
    public Optional<Document.State> findState(Long stateId, OutputStream outputStream) {
        try( Session session = sessionFactory.openSession() ) {
            // Loads by state id; an unknown id gives an empty Optional and writes nothing to the
            // stream.
            final StateEntity entity = session.get(StateEntity.class, stateId);
            if (entity == null) {
                return Optional.empty();
            }
            final StateContentEntity contentEntity = entity.getContent();
            // The owning document is read only to name it in the log message when writing the
            // content fails.
            final DocumentEntity document = entity.getDocument();

            try {
                if (contentEntity != null)
                {
                    outputStream.write(contentEntity.getContent());
                }
            }
            catch (IOException ioException)
            {
                logger.warn("Could not read content of state '{} - {}' because: {}",
                        document.getInternalId(),
                        entity.getName(),
                        ioException.getMessage());
            }

            final Document.State state = stateConverter.convert(entity);
            return Optional.ofNullable(state);
        }
    }

    @Override
    public Collection<Document.State> findStates(String documentInternalId) {
        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<StateEntity> fetchQuery = cb.createQuery(StateEntity.class);
            final Root<StateEntity> from = fetchQuery.from(StateEntity.class);

            // Results are collected into a set, so states whose converted values are equal appear
            // once and no order is kept.
            fetchQuery.select(from).where(from.get("document").get("internalId").in(documentInternalId));

            final Query<StateEntity> query = session.createQuery(fetchQuery);
            try {
                return query.getResultList().stream()
                        .map(stateConverter)
                        .collect(Collectors.toSet());
            } catch (NoResultException noResult) {
                return Collections.emptySet();
            }
        }
    }

    @Override
    public void saveLog(String documentInternalId, Document.Log log) {
        // Wraps the single log so it follows the same batched path as saveLogs.
        saveLogs(documentInternalId, Collections.singleton(log));
    }

    @Override
    public void saveLogs(String documentInternalId, Collection<Document.Log> logs) {
        try {
            try (Session session = sessionFactory.openSession()) {
                // Prefers the session's configured JDBC batch size and falls back to the batchSize
                // field only when none is set.
                Integer batchSize = session.getJdbcBatchSize();
                if (batchSize == null) {
                    batchSize = this.batchSize;
                }

                // Loaded once and set on every log in the loop.
                final DocumentEntity document = session.get(DocumentEntity.class, documentInternalId);
                final Converter<Document.Log, LogEntity> reverse = logConverter.reverse();

                int counter = 0;
                for (Document.Log log : logs) {
                    final LogEntity entity = reverse.convert(log);
                    entity.setDocument(document);
                    session.saveOrUpdate(entity);

                    counter++;

                    // Flushes and clears every batchSize logs to bound the session's memory. With
                    // 45 logs and a batch size of 20, it flushes after the 20th and 40th, and the
                    // final flush writes the last 5.
                    if (counter % batchSize == 0) {
                        session.flush();
                        session.clear();
                    }
                }

                session.flush();
            }
        } catch (TransientPropertyValueException ex) {
            // A missing document reference becomes an IllegalArgumentException; any other missing
            // reference is rethrown.
            if ("document".equals(ex.getPropertyName())) {
                throw new IllegalArgumentException("Persisting tracker logs require that the document '" + documentInternalId + "' is properly persisted");
            }
            throw ex;
        }
    }

    @Override
    public Collection<Document.Log> findLogs(String documentInternalId) {
        try( Session session = sessionFactory.openSession() ) {
            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<LogEntity> fetchQuery = cb.createQuery(LogEntity.class);
            final Root<LogEntity> log = fetchQuery.from(LogEntity.class);
            // Compares the log's document internalId with the given id; matching logs come back as
            // a set with no order.
            fetchQuery.select(log).where(cb.equal(log.get("document").get("internalId"), documentInternalId));

            final Query<LogEntity> query = session.createQuery(fetchQuery);
            try {
                return query.getResultList().stream().map(logConverter).collect(Collectors.toSet());
            } catch (NoResultException noResult) {
                return Collections.emptySet();
            }
        }
    }

    @Override
    public Optional<String> getProperty(String documentInternalId, String key) {
        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<PropertyEntity> fetchQuery = cb.createQuery(PropertyEntity.class);
            final Root<PropertyEntity> prop = fetchQuery.from(PropertyEntity.class);

            // Both conditions must hold: the property belongs to the document, and it has the
            // given key.
            fetchQuery.select(prop)
                    .where(prop.get("document").get("internalId").in(documentInternalId),
                            prop.get("key").in(key));

            final Query<PropertyEntity> query = session.createQuery(fetchQuery);

            try {
                // No match maps to an empty Optional. More than one match makes getSingleResult
                // throw NonUniqueResultException, which is not caught.
                PropertyEntity property = query.getSingleResult();
                // A property stored with a null value also yields an empty Optional, which looks
                // the same as a missing key.
                return Optional.ofNullable(property.getValue());
            } catch (NoResultException noResult) {
                return Optional.empty();
            }
        }
    }

    @Override
    public void saveProperty(String documentInternalId, String key, String value) {
        final DocumentEntity documentEntity = new DocumentEntity(documentInternalId);
        final PropertyEntity propertyEntity = new PropertyEntity();
        propertyEntity.setKey(key);
        propertyEntity.setValue(value);
        propertyEntity.setDocument(documentEntity);
        // Stamped with the current local time in epoch milliseconds, read through the JVM default
        // zone by Timestamp.valueOf.
        propertyEntity.setTimeReceived(Timestamp.valueOf(LocalDateTime.now()).getTime());

        // Built up front because both the missing-document branch and the constraint-violation
        // branch reuse it.
        final String message = "Persisting the property '" + key + "' requires " +
                "that the document '" + documentInternalId + "' is properly persisted";

        try {
            try (Session session = sessionFactory.openSession()) {
                session.saveOrUpdate(propertyEntity);
                session.flush();
            }
        } catch (TransientPropertyValueException ex) {
            if ("document".equals(ex.getPropertyName())) {
                throw new IllegalArgumentException(message);
            }
            throw ex;
        } catch (PersistenceException ex) {
            // A database constraint failure raised during the flush, wrapped in
            // PersistenceException, becomes an IllegalStateException that keeps the underlying
            // cause.
            if (ex.getCause() instanceof ConstraintViolationException) {
                throw new IllegalStateException(message, ex.getCause());
            }
            throw ex;
        }
    }

    @Override
    public String removeProperty(String documentInternalId, String key) {
        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<PropertyEntity> fetchQuery = cb.createQuery(PropertyEntity.class);
            final Root<PropertyEntity> from = fetchQuery.from(PropertyEntity.class);

            fetchQuery.select(from)
                    .where(from.get("document").get("internalId").in(documentInternalId),
                            from.get("key").in(key));

            final Query<PropertyEntity> query = session.createQuery(fetchQuery);

            try {
                // The delete is queued in the session and written by the flush in finally, which
                // also runs on the no-match path, where it has nothing to write.
                PropertyEntity property = query.getSingleResult();
                session.delete(property);
                // Returns the removed value, or null when no property matched; a property whose
                // stored value was null also returns null.
                return property.getValue();
            } catch (NoResultException noResult) {
                return null;
            } finally {
                session.flush();
            }
        }
    }

    @Override
    public Collection<Document.Property> findProperties(String documentInternalId) {
        try( Session session = sessionFactory.openSession() ) {
            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<PropertyEntity> fetchQuery = cb.createQuery(PropertyEntity.class);
            final Root<PropertyEntity> prop = fetchQuery.from(PropertyEntity.class);

            fetchQuery.select(prop).where(prop.get("document").get("internalId").in(documentInternalId));

            final Query<PropertyEntity> query = session.createQuery(fetchQuery);

            // getResultList returns an empty list when nothing matches, so an unknown document
            // gives an empty set.
            return query.getResultList().stream().map(propertyConverter).collect(Collectors.toSet());
        }
    }

    @Override
    public void addParent(String documentInternalId, String parentDocumentInternalId) {
        // Both ids are required and must differ; a self-link throws IllegalArgumentException.
        checkArgument(documentInternalId != null, "null document internal id");
        checkArgument(parentDocumentInternalId != null, "null parent document internal id");
        checkArgument(!documentInternalId.equals(parentDocumentInternalId),
                "Document '" + documentInternalId + "' cannot register itself as its own parent.");

        // RelationshipEntity takes the parent first and the child second, so addParent(a, b)
        // stores the same link as addChild(b, a).
        final RelationshipEntity relationship = new RelationshipEntity(parentDocumentInternalId, documentInternalId);

        try (final Session session = sessionFactory.openSession()) {
            session.saveOrUpdate(relationship);
            session.flush();
        }
    }

    @Override
    public Collection<String> findParents(String documentInternalId) {
        // A null or empty id returns an empty set without a query.
        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Collections.emptySet();
        }

        try( Session session = sessionFactory.openSession() ) {
            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<RelationshipEntity> fetchQuery = cb.createQuery(RelationshipEntity.class);
            final Root<RelationshipEntity> from = fetchQuery.from(RelationshipEntity.class);

            // Filters on childDocument, held as a plain id value, and returns each matching link's
            // parent id as a List in database order.
            fetchQuery.select(from)
                    .where(from.get("childDocument").in(documentInternalId));

            final Query<RelationshipEntity> query = session.createQuery(fetchQuery);

            try {
                return query.getResultList().stream()
                        .map(RelationshipEntity::getParentDocument)
                        .collect(Collectors.toList());
            } catch (NoResultException noResult) {
                return Collections.emptySet();
            }
        }
    }

    @Override
    public boolean removeParent(String documentInternalId, String parentDocumentInternalId) {
        // Blank ids return false without a query.
        if (Strings.isNullOrEmpty(documentInternalId) ||
                Strings.isNullOrEmpty(parentDocumentInternalId)) {
            return false;
        }

        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaDelete<RelationshipEntity> deleteQuery = cb.createCriteriaDelete(RelationshipEntity.class);
            Root<RelationshipEntity> from = deleteQuery.from(RelationshipEntity.class);

            // Deletes only the link with this exact parent and child pair.
            deleteQuery.where(from.get("parentDocument").in(parentDocumentInternalId),
                    from.get("childDocument").in(documentInternalId));

            final Transaction transaction = session.getTransaction();
            try {
                transaction.begin();
                final Query query = session.createQuery(deleteQuery);
                int affectedRows = query.executeUpdate();
                transaction.commit();

                // True only when exactly one link row was removed. Zero rows, or an exception that
                // is logged and rolled back, give false.
                return affectedRows == 1;
            } catch (Exception exception) {
                logger.warn("Failed to unregister Document '{}' as a parent of Document '{}' due to an exception.", parentDocumentInternalId, documentInternalId, exception);
                transaction.rollback();
            }
        }
        return false;
    }

    @Override
    public void addChild(String documentInternalId, String childDocumentInternalId) {
        checkArgument(documentInternalId != null, "null document internal id");
        checkArgument(childDocumentInternalId != null, "null child document internal id");
        checkArgument(!documentInternalId.equals(childDocumentInternalId),
                "Document '" + documentInternalId + "' cannot register itself as its own child.");

        // Here the owning document is the parent, mirroring addParent.
        final RelationshipEntity relationship = new RelationshipEntity(documentInternalId, childDocumentInternalId);

        try (final Session session = sessionFactory.openSession()) {
            session.saveOrUpdate(relationship);
            session.flush();
        }
    }

    @Override
    public Collection<String> findChildren(String documentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId)) {
            return Collections.emptySet();
        }

        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            final CriteriaQuery<RelationshipEntity> fetchQuery = cb.createQuery(RelationshipEntity.class);
            final Root<RelationshipEntity> from = fetchQuery.from(RelationshipEntity.class);

            // The mirror of findParents: it matches on parentDocument and returns the child ids.
            fetchQuery.select(from)
                    .where(from.get("parentDocument").in(documentInternalId));

            final Query<RelationshipEntity> query = session.createQuery(fetchQuery);

            try {
                return query.getResultList().stream()
                        .map(RelationshipEntity::getChildDocument)
                        .collect(Collectors.toList());
            } catch (NoResultException noResult) {
                return Collections.emptySet();
            }
        }
    }

    @Override
    public boolean removeChild(String documentInternalId, String childDocumentInternalId) {
        if (Strings.isNullOrEmpty(documentInternalId) ||
                Strings.isNullOrEmpty(childDocumentInternalId)) {
            return false;
        }

        try( Session session = sessionFactory.openSession() ) {

            final CriteriaBuilder cb = session.getCriteriaBuilder();
            CriteriaDelete<RelationshipEntity> deleteQuery = cb.createCriteriaDelete(RelationshipEntity.class);
            Root<RelationshipEntity> from = deleteQuery.from(RelationshipEntity.class);

            // The same pair delete as removeParent, with the roles given from the parent's side.
            deleteQuery.where(from.get("parentDocument")
                    .in(documentInternalId),
                    from.get("childDocument")
                            .in(childDocumentInternalId));

            final Transaction transaction = session.getTransaction();
            try {
                transaction.begin();
                final Query query = session.createQuery(deleteQuery);
                int affectedRows = query.executeUpdate();
                transaction.commit();

                // True only when exactly one link row was deleted.
                return affectedRows == 1;
            } catch (Exception exception) {
                logger.warn("Failed to unregister Document '{}' as a parent of Document '{}' due to an exception.", childDocumentInternalId, documentInternalId, exception);
                transaction.rollback();
            }
        }
        return false;
    }

    /**
     * Builds a bulk delete for an entity type that has a document association, restricted to rows
     * whose document falls in the time range.
     */
    private <T> CriteriaDelete<T> createCriteriaDeleteByTimeReceived(long start, long end, Session session,
                                                                            Class<T> type)
    {
        final CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaDelete<T> criteriaDelete = builder.createCriteriaDelete(type);
        final Root<T> entityRoot = criteriaDelete.from(type);

        final Predicate predicate = getDocumentPredicate(start, end, criteriaDelete, entityRoot, builder);
        return criteriaDelete.where(predicate);
    }

    private Predicate getDocumentPredicate(long start,
                                           long end,
                                           CommonAbstractCriteria criteria,
                                           Root<?> root,
                                           CriteriaBuilder builder)
    {
        // A subquery selecting the documents in the range; with both bounds -1 it has no where
        // clause and selects every document.
        final Subquery<DocumentEntity> subquery = criteria.subquery(DocumentEntity.class);

        final Root<DocumentEntity> subqueryRoot = subquery.from(DocumentEntity.class);

        final Predicate predicate = getPredicate(start, end, subqueryRoot, builder);

        subquery.select(subqueryRoot);
        if (predicate != null) {
            subquery.where(predicate);
        }

        // Keeps rows whose document internalId is among the documents the subquery selects.
        return builder.in(root.get("document").get("internalId")).value(subquery);
    }

    private CriteriaDelete<StateContentEntity> createStateContentCriteriaDelete(long start, long end, Session session)
    {
        final CriteriaBuilder builder = session.getCriteriaBuilder();
        CriteriaDelete<StateContentEntity> criteriaDelete = builder.createCriteriaDelete(StateContentEntity.class);
        final Root<StateContentEntity> root = criteriaDelete.from(StateContentEntity.class);

        // State content is reached through its documentState rather than a document path, so it
        // takes two levels: content whose documentState uid is among the states whose document is
        // in the range.
        final Subquery<StateEntity> subquery = criteriaDelete.subquery(StateEntity.class);
        final Root<StateEntity> subqueryRoot = subquery.from(StateEntity.class);
        subquery.select(subqueryRoot)
                .where(getDocumentPredicate(start, end, subquery, subqueryRoot, builder));

        criteriaDelete.where(builder.in(root.get("documentState").get("uid")).value(subquery));
        return criteriaDelete;
    }

    // A bound of -1 leaves that side of the range open; no bounds yields null
    private Predicate getPredicate(long start, long end,
                                          Root<?> root,
                                          CriteriaBuilder builder) {
        // The timestamp path and both limits are built up front; only the ones the bounds call for
        // are returned.
        final Path<Long> timestamp = root.get("timestamp");
        final Predicate startLimit = builder.greaterThanOrEqualTo(timestamp, start);
        final Predicate endLimit = builder.lessThanOrEqualTo(timestamp, end);

        if (start != -1 && end != -1) {
            // When both bounds are set, start must be strictly before end, so start 1000 with end
            // 1000 throws IllegalArgumentException, whereas findDocumentsBetween accepts equal
            // bounds.
            checkArgument(start < end, "Parameter 'start' should be before parameter 'end'");
            return builder.and(startLimit, endLimit);
        }
        // start=1000 with end=-1 yields timestamp >= 1000; start=-1 with end=2000 yields timestamp
        // <= 2000.
        if (start != -1) {
            return startLimit;
        }
        if (end != -1) {
            return endLimit;
        }

        return null;
    }
}
