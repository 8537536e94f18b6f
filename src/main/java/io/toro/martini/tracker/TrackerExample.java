/*
 * Runs the tracker once end to end. It builds a Hibernate SessionFactory from hibernate.cfg.xml on
 * the JDBC URL given as the first argument, or on an in-memory H2 database. A
 * HibernateTrackerRepository is built over that factory, together with a proxy repository that
 * only prints the calls it receives. The run saves a type, two documents, a state with content, a
 * log and a property, and links doc-2 as a child of doc-1. It then reads doc-1 and its current
 * state's content back and deletes doc-1, and try-with-resources closes the factory at the end.
 */
package io.toro.martini.tracker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Goes through the tracker once on an embedded H2 database: {@code TrackerExample [jdbc-url]}.
 */
public final class TrackerExample {

    private TrackerExample() {}

    public static void main(String[] args) {
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive until the JVM exits, so the
        // tables survive between connections.
        final String url = args.length > 0 ? args[0] : "jdbc:h2:mem:tracker;DB_CLOSE_DELAY=-1";

        // The caller's other repository, such as a search index: this one only prints what it is told
        final TrackerRepository searchIndex = (TrackerRepository) Proxy.newProxyInstance(
                TrackerRepository.class.getClassLoader(), new Class<?>[] {TrackerRepository.class},
                (proxy, method, arguments) -> {
                    System.out.println("Delegate told: " + method.getName() + Arrays.toString(arguments));
                    // Boolean methods get true and all others null; a method returning another
                    // primitive, such as deleteDocumentByTimeReceived's long, would throw a
                    // NullPointerException when null is unboxed.
                    return method.getReturnType() == boolean.class ? true : null;
                });

        try (SessionFactory sessionFactory = buildSessionFactory(url, "sa", "")) {
            final TrackerRepository repository = new HibernateTrackerRepository(sessionFactory, searchIndex);
            final long now = System.currentTimeMillis();
            final Document.Type invoice = Document.Type.create("invoice", "Invoice");

            repository.saveType(invoice);
            repository.saveDocument(Document.builder().internalId("doc-1").externalId("INV-42")
                    .type(invoice).timestamp(now).build());
            repository.saveDocument(Document.builder().internalId("doc-2").type(invoice).timestamp(now).build());
            repository.saveState("doc-1", Document.State.builder().name("Received").timeReceived(now).build(),
                    new ByteArrayInputStream("<invoice id=\"42\"/>".getBytes(StandardCharsets.UTF_8)));
            repository.saveLog("doc-1", Document.Log.create(null, now, "INFO", "Invoice received"));
            repository.saveProperty("doc-1", "customer", "ACME");
            repository.addChild("doc-1", "doc-2");

            System.out.println("Document: " + repository.findDocumentByInternalId("doc-1").orElse(null));
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            // The returned Optional state is ignored; only the content written into the stream is
            // printed.
            repository.findCurrentState("doc-1", content);
            // ByteArrayOutputStream.toString(Charset) needs Java 10 or later.
            System.out.println("Current state content: " + content.toString(StandardCharsets.UTF_8));
            System.out.println("Deleted doc-1: " + repository.deleteDocumentByInternalId("doc-1"));
        }
    }

    /**
     * The SessionFactory of the shipped settings (hibernate.cfg.xml) on the given connection.
     */
    static SessionFactory buildSessionFactory(String url, String username, String password) {
        // configure() with no argument loads hibernate.cfg.xml from the classpath root; the three
        // properties set after it override that file's connection settings.
        return new Configuration().configure()
                .setProperty("hibernate.connection.url", url)
                .setProperty("hibernate.connection.username", username)
                .setProperty("hibernate.connection.password", password)
                .buildSessionFactory();
    }
}
