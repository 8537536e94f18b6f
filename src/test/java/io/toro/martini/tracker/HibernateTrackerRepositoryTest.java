/*
 * Exercises HibernateTrackerRepository against a fresh in-memory H2 database per test, with a
 * mocked TrackerRepository as its delegate. Every test starts with the invoice type saved, because
 * a document of an unsaved type is refused. Tests write through the repository and read back
 * through it, and some check the tables directly with native SQL to prove row counts, cascades and
 * the compressed content format. The mock is used to check that only deletes that removed
 * something are passed on.
 */
package io.toro.martini.tracker;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.google.common.collect.ImmutableSet;

import io.toro.common.data.Page;
import io.toro.common.data.Pageable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HibernateTrackerRepositoryTest {

    private static final Document.Type INVOICE = Document.Type.create("invoice", "Invoice");
    /**
     * Page 0 of size 10 is bigger than any test's data, so its content holds every match.
     */
    private static final Pageable FIRST_PAGE = new Pageable(0, 10);

    private SessionFactory sessionFactory;
    private TrackerRepository delegate;
    private HibernateTrackerRepository repository;

    @BeforeEach
    void setUp() {
        // A random UUID in the URL gives each test its own database, so no rows leak between
        // tests.
        sessionFactory = TrackerExample.buildSessionFactory("jdbc:h2:mem:" + UUID.randomUUID(), "sa", "");
        // A mock, so tests can verify which deletes reach the delegate and that nothing else does.
        delegate = mock(TrackerRepository.class);
        repository = new HibernateTrackerRepository(sessionFactory, delegate);
        repository.saveType(INVOICE);
    }

    @AfterEach
    void tearDown() {
        sessionFactory.close();
    }

    @Test
    void savesFindsAndDeletesTypes() {
        repository.saveType(Document.Type.create("order", "Purchase order"));

        assertTrue(repository.typeExists("order"));
        assertEquals(INVOICE, repository.findTypeById("invoice").get());
        // Two types: invoice from setUp and order.
        assertEquals(2, repository.findTypes(FIRST_PAGE).getTotalElements());
        // Only "order" contains the search name; "invoice" does not.
        final Page<Document.Type> matching = repository.findTypes(DocumentTypeSearchParam.create("order"), FIRST_PAGE);
        assertEquals(List.of(Document.Type.create("order", "Purchase order")), matching.getContent());
        assertEquals(1, matching.getTotalElements());

        assertTrue(repository.deleteType("order"));
        assertFalse(repository.typeExists("order"));
        // Deleting a type that is already gone returns false instead of throwing.
        assertFalse(repository.deleteType("order"));
    }

    @Test
    void savesADocumentAndReadsItBackWhole() {
        saveDocument("parent", 100L);
        saveDocument("child", 100L);
        repository.saveDocument(Document.builder().internalId("doc-1").externalId("INV-42").type(INVOICE)
                .senderId("sender").receiverId("receiver").username("user").timestamp(100L).build());
        // Sent at 300 is later than Received at 200, which is why stateName reads "Sent" below.
        repository.saveState("doc-1", state("Received", 200L));
        repository.saveState("doc-1", state("Sent", 300L));
        repository.saveLog("doc-1", Document.Log.create(null, 200L, "INFO", "received"));
        repository.saveProperty("doc-1", "customer", "ACME");
        // One call per direction: doc-1 gets "parent" as parent and "child" as child.
        repository.addParent("doc-1", "parent");
        repository.addChild("doc-1", "child");

        assertTrue(repository.documentExists("doc-1"));
        final Document document = repository.findDocumentByInternalId("doc-1").get();
        assertEquals("INV-42", document.externalId());
        assertEquals(INVOICE, document.type());
        assertEquals("sender", document.senderId());
        assertEquals("receiver", document.receiverId());
        assertEquals("user", document.username());
        assertEquals(100L, document.timestamp());
        assertEquals(Set.of("Received", "Sent"),
                document.states().stream().map(Document.State::name).collect(Collectors.toSet()));
        assertEquals("Sent", document.stateName());
        assertEquals(ImmutableSet.of(Document.Property.create("customer", "ACME")), document.properties());
        assertEquals(Set.of("received"), document.logs().stream().map(Document.Log::message).collect(Collectors.toSet()));
        assertEquals(ImmutableSet.of("parent"), document.parentIds());
        assertEquals(ImmutableSet.of("child"), document.childIds());
    }

    @Test
    void listsDocumentsAPageAtATimeWithTheTotal() {
        // millis converts with the system zone, the same zone date() is read in, so each document
        // falls exactly on the first instant of its month.
        saveDocument("doc-1", millis(2026, 1));
        saveDocument("doc-2", millis(2026, 2));
        saveDocument("doc-3", millis(2026, 3));

        // Page 0 of size 2 returns two of the three documents while the total still counts all
        // three; page 1 starts at offset 2 and holds the last one.
        final Page<Document> firstTwo = repository.findDocuments(new Pageable(0, 2));
        assertEquals(2, firstTwo.getContent().size());
        assertEquals(3, firstTwo.getTotalElements());
        assertEquals(1, repository.findDocuments(new Pageable(1, 2)).getContent().size());
        assertEquals(3, repository.findDocumentsByType("invoice", FIRST_PAGE).getTotalElements());
        // doc-1 sits exactly on the January bound and is left out, so "later than" is strict.
        assertEquals(Set.of("doc-2", "doc-3"),
                ids(repository.findDocumentsLaterThan(date(2026, 1), FIRST_PAGE)));
        // doc-1 and doc-2 sit exactly on the two bounds and both match, so "between" includes both
        // ends.
        assertEquals(Set.of("doc-1", "doc-2"),
                ids(repository.findDocumentsBetween(date(2026, 1), date(2026, 2), FIRST_PAGE)));
        assertEquals(0, repository.findDocumentsBetween(date(2027, 1), date(2027, 2), FIRST_PAGE).getTotalElements());
    }

    @Test
    void savesStatesAndWritesTheirContent() {
        saveDocument("doc-1", 100L);
        // Sent at 300 is the current state even though Archived, at 250, is saved after it: the
        // latest timeReceived wins, not the latest save.
        repository.saveState("doc-1", state("Received", 200L), content("<received/>"));
        repository.saveState("doc-1", state("Sent", 300L), content("<sent/>"));
        repository.saveState("doc-1", state("Archived", 250L));

        final ByteArrayOutputStream current = new ByteArrayOutputStream();
        assertEquals("Sent", repository.findCurrentState("doc-1", current).get().name());
        assertEquals("<sent/>", current.toString(StandardCharsets.UTF_8));

        final Document.State received = repository.findStates("doc-1").stream()
                .filter(state -> state.name().equals("Received")).findFirst().get();
        // "<received/>" is 11 bytes in UTF-8, so contentSize reports the uncompressed length.
        assertEquals(11L, received.contentSize());
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Looking a state up by its uid returns the same state and writes that state's own
        // content.
        assertEquals(received, repository.findState(received.uid(), content).get());
        assertEquals("<received/>", content.toString(StandardCharsets.UTF_8));
        assertEquals(3, repository.findStates("doc-1").size());
        assertFalse(repository.findCurrentState("unknown").isPresent());
        // No state has uid -1, so the result is empty rather than an exception.
        assertFalse(repository.findState(-1L).isPresent());
    }

    @Test
    void savesLogsInBatches() {
        saveDocument("doc-1", 100L);
        // With a batch size of 2, the three logs given to saveLogs cannot fit one batch; all four
        // must still be read back.
        repository.setBatchSize(2);
        repository.saveLog("doc-1", Document.Log.create(null, 200L, "INFO", "one"));
        repository.saveLogs("doc-1", List.of(Document.Log.create(null, 300L, "INFO", "two"),
                Document.Log.create(null, 400L, "WARN", "three"), Document.Log.create(null, 500L, "ERROR", "four")));

        assertEquals(Set.of("one", "two", "three", "four"),
                repository.findLogs("doc-1").stream().map(Document.Log::message).collect(Collectors.toSet()));
    }

    @Test
    void savesReadsAndRemovesProperties() {
        saveDocument("doc-1", 100L);
        repository.saveProperty("doc-1", "customer", "ACME");
        repository.saveProperty("doc-1", "amount", "42");

        assertEquals("ACME", repository.getProperty("doc-1", "customer").get());
        assertEquals(Set.of(Document.Property.create("customer", "ACME"), Document.Property.create("amount", "42")),
                new HashSet<>(repository.findProperties("doc-1")));
        // removeProperty returns the value it removed, and null once the key is gone.
        assertEquals("ACME", repository.removeProperty("doc-1", "customer"));
        assertFalse(repository.getProperty("doc-1", "customer").isPresent());
        assertEquals(null, repository.removeProperty("doc-1", "customer"));
    }

    @Test
    void linksParentsAndChildren() {
        // None of these ids are saved documents: links are stored without any document row.
        repository.addParent("doc-1", "parent-1");
        repository.addParent("doc-1", "parent-2");
        repository.addChild("doc-1", "child-1");
        repository.addChild("doc-1", "child-2");

        assertEquals(Set.of("parent-1", "parent-2"), new HashSet<>(repository.findParents("doc-1")));
        assertEquals(Set.of("child-1", "child-2"), new HashSet<>(repository.findChildren("doc-1")));
        // addParent("doc-1", "parent-1") also makes doc-1 a child of parent-1, since one row
        // serves both directions.
        assertEquals(Set.of("doc-1"), new HashSet<>(repository.findChildren("parent-1")));
        // Two rows name doc-1 as child, one per addParent call; the addChild links store doc-1 as
        // parent instead.
        assertEquals(2, count("toro_tracker_document_relationship WHERE child_internal_id = 'doc-1'"));

        assertTrue(repository.removeParent("doc-1", "parent-1"));
        assertTrue(repository.removeChild("doc-1", "child-1"));
        // The link was already removed, so the second call finds no row and returns false.
        assertFalse(repository.removeChild("doc-1", "child-1"));
        assertEquals(List.of("parent-2"), repository.findParents("doc-1"));
        assertEquals(List.of("child-2"), repository.findChildren("doc-1"));
    }

    @Test
    void deletesADocumentWithAllItHoldsAndTellsTheDelegate() {
        // Each call writes two content rows, four in all; after doc-1 goes, doc-2's two remain.
        saveDocumentWithContent("doc-1", 100L);
        saveDocumentWithContent("doc-2", 100L);

        assertTrue(repository.deleteDocumentByInternalId("doc-1"));

        // The delegate is told the same id once the local delete has succeeded.
        verify(delegate).deleteDocumentByInternalId("doc-1");
        assertFalse(repository.documentExists("doc-1"));
        assertTrue(repository.findStates("doc-1").isEmpty());
        assertTrue(repository.findLogs("doc-1").isEmpty());
        assertTrue(repository.findProperties("doc-1").isEmpty());
        assertEquals(2, count("toro_tracker_doc_stcontent"));
        assertTrue(repository.documentExists("doc-2"));
    }

    @Test
    void deletesTheDocumentsReceivedInARangeAndTellsTheDelegate() {
        saveDocumentWithContent("doc-1", 100L);
        saveDocumentWithContent("doc-2", 200L);
        saveDocumentWithContent("doc-3", 300L);

        // Only doc-2, received at 200, lies in 150 to 250; the other two keep two states, two
        // contents and two logs each, four of each.
        assertEquals(1, repository.deleteDocumentByTimeReceived(150L, 250L));

        verify(delegate).deleteDocumentByTimeReceived(150L, 250L);
        assertFalse(repository.documentExists("doc-2"));
        assertTrue(repository.findProperties("doc-2").isEmpty());
        assertEquals(4, count("toro_tracker_document_state"));
        assertEquals(4, count("toro_tracker_doc_stcontent"));
        assertEquals(4, count("toro_tracker_document_log"));
        assertTrue(repository.documentExists("doc-1"));
        assertTrue(repository.documentExists("doc-3"));
    }

    @Test
    void deletesByTimeReceivedWithOneSideOpen() {
        saveDocumentWithContent("doc-1", 100L);
        saveDocumentWithContent("doc-2", 200L);
        saveDocumentWithContent("doc-3", 300L);

        // -1 leaves that side open: from 200 upward removes doc-2 and doc-3, so the lower bound is
        // inclusive.
        assertEquals(2, repository.deleteDocumentByTimeReceived(200L, -1));
        assertTrue(repository.documentExists("doc-1"));
        // Up to 100 removes doc-1, received at exactly 100, leaving no documents or content rows.
        assertEquals(1, repository.deleteDocumentByTimeReceived(-1, 100L));
        assertEquals(0, count("toro_tracker_document"));
        assertEquals(0, count("toro_tracker_doc_stcontent"));
        // A range whose start is after its end is refused.
        assertThrows(IllegalArgumentException.class, () -> repository.deleteDocumentByTimeReceived(300L, 200L));
    }

    @Test
    void stateNameIsTheLatestStatesOrUnset() {
        saveDocument("doc-1", 100L);
        // With no states saved, stateName falls back to "Unset".
        assertEquals("Unset", repository.findDocumentByInternalId("doc-1").get().stateName());

        repository.saveState("doc-1", state("Sent", 300L));
        repository.saveState("doc-1", state("Received", 200L));
        assertEquals("Sent", repository.findDocumentByInternalId("doc-1").get().stateName());
    }

    @Test
    void writesForAMissingTypeOrDocumentAreRefused() {
        final Document unknownType = Document.builder().internalId("doc-1")
                .type(Document.Type.create("unknown", "Unknown")).timestamp(100L).build();
        // The type was never saved, so the document is refused and nothing is written for it.
        assertThrows(IllegalArgumentException.class, () -> repository.saveDocument(unknownType));
        assertFalse(repository.documentExists("doc-1"));
        // Writes for a document that does not exist are refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> repository.saveState("doc-1", state("Sent", 200L)));
        assertThrows(IllegalArgumentException.class, () -> repository.saveProperty("doc-1", "customer", "ACME"));
    }

    @Test
    void aSecondPropertyOfOneKeyIsRefused() {
        saveDocument("doc-1", 100L);
        repository.saveProperty("doc-1", "customer", "ACME");

        // A key may be saved only once per document; the second value is refused and the first is
        // kept.
        assertThrows(IllegalStateException.class, () -> repository.saveProperty("doc-1", "customer", "Other"));
        assertEquals("ACME", repository.getProperty("doc-1", "customer").get());
    }

    @Test
    void invalidRangesAndSelfLinksAreRefused() {
        assertThrows(IllegalArgumentException.class,
                () -> repository.findDocumentsBetween(date(2026, 2), date(2026, 1), FIRST_PAGE));
        // A document cannot be linked to itself in either direction.
        assertThrows(IllegalArgumentException.class, () -> repository.addParent("doc-1", "doc-1"));
        assertThrows(IllegalArgumentException.class, () -> repository.addChild("doc-1", "doc-1"));
    }

    @Test
    void emptyIdsFindNothing() {
        saveDocument("doc-1", 100L);
        // doc-2 is never saved; the link exists anyway, so the empty-id checks below run with data
        // present.
        repository.addChild("doc-1", "doc-2");

        assertEquals(0, repository.findDocumentsByType("", FIRST_PAGE).getTotalElements());
        assertTrue(repository.findParents("").isEmpty());
        assertTrue(repository.findChildren("").isEmpty());
    }

    @Test
    void deletingAnUnknownDocumentReturnsFalseAndTellsNobody() {
        // Neither an unknown id nor an empty one removes anything, so both return false.
        assertFalse(repository.deleteDocumentByInternalId("unknown"));
        assertFalse(repository.deleteDocumentByInternalId(""));
        // Since nothing was deleted, the delegate must not be called at all.
        verifyNoInteractions(delegate);
    }

    @Test
    void stateContentIsStoredCompressedAndReadBackWhole() throws Exception {
        saveDocument("doc-1", 100L);
        // "<line/>\n" is 8 bytes, so this is 80,000 bytes of highly repetitive text.
        final byte[] original = "<line/>\n".repeat(10_000).getBytes(StandardCharsets.UTF_8);
        repository.saveState("doc-1", state("Received", 200L), new ByteArrayInputStream(original));

        final byte[] stored;
        try (Session session = sessionFactory.openSession()) {
            // Reads the stored blob directly, going around the repository, to see what is on disk.
            final Blob blob = (Blob) session.createNativeQuery("SELECT content FROM toro_tracker_doc_stcontent")
                    .getSingleResult();
            // JDBC Blob positions start at 1, so this reads the whole value.
            stored = blob.getBytes(1, (int) blob.length());
        }
        // The stored form must be under 8,000 bytes, a tenth of the original, proving it is
        // compressed.
        assertTrue(stored.length < original.length / 10);
        // The stored bytes must be a GZIP stream that decompresses to exactly the original.
        try (InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(stored))) {
            assertArrayEquals(original, inputStream.readAllBytes());
        }
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        // Reading through the repository decompresses the content again.
        repository.findCurrentState("doc-1", content);
        assertArrayEquals(original, content.toByteArray());
    }

    @Test
    void aPagesTotalCountsDocumentsNotJoinedRows() {
        // doc-1 has two states, logs, properties and child links, so a join would give many rows
        // for it; the total must still be three documents.
        saveDocumentWithContent("doc-1", 100L);
        saveDocument("doc-2", 100L);
        saveDocument("doc-3", 100L);
        repository.addChild("doc-1", "doc-2");
        repository.addChild("doc-1", "doc-3");

        final Page<Document> page = repository.findDocuments(FIRST_PAGE);
        assertEquals(3, page.getTotalElements());
        assertEquals(3, page.getContent().size());
    }

    /**
     * Builds a minimal document: only id, the invoice type and the receipt time.
     */
    private void saveDocument(String internalId, long timestamp) {
        repository.saveDocument(Document.builder().internalId(internalId).type(INVOICE).timestamp(timestamp).build());
    }

    // Two states with content, two logs and two properties
    private void saveDocumentWithContent(String internalId, long timestamp) {
        saveDocument(internalId, timestamp);
        repository.saveState(internalId, state("Received", timestamp), content("<received/>"));
        repository.saveState(internalId, state("Sent", timestamp + 1), content("<sent/>"));
        repository.saveLogs(internalId, List.of(Document.Log.create(null, timestamp, "INFO", "received"),
                Document.Log.create(null, timestamp + 1, "INFO", "sent")));
        repository.saveProperty(internalId, "customer", "ACME");
        repository.saveProperty(internalId, "amount", "42");
    }

    private static Document.State state(String name, long timeReceived) {
        return Document.State.builder().name(name).timeReceived(timeReceived).build();
    }

    private static InputStream content(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The argument is pasted into the SQL, so callers may add a WHERE clause after the table name.
     */
    private long count(String table) {
        try (Session session = sessionFactory.openSession()) {
            return ((Number) session.createNativeQuery("SELECT COUNT(*) FROM " + table).getSingleResult()).longValue();
        }
    }

    private static LocalDateTime date(int year, int month) {
        return LocalDateTime.of(year, month, 1, 0, 0);
    }

    private static long millis(int year, int month) {
        // Epoch milliseconds of the start of the month in the system default zone.
        return date(year, month).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    /**
     * Collects ids into a set so checks do not depend on page order.
     */
    private static Set<String> ids(Page<Document> page) {
        return page.getContent().stream().map(Document::internalId).collect(Collectors.toSet());
    }
}
