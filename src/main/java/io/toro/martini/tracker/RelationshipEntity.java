/*
 * Persists a parent-to-child link between two documents, referenced by their internal ids,
 * together with the time the link was recorded.
 */
package io.toro.martini.tracker;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "toro_tracker_document_relationship")
public class RelationshipEntity implements Serializable {

    /**
     * Together with childDocument this forms the composite key, so a given parent and child pair
     * can be stored only once.
     */
    @Id
    @Column(name = "parent_internal_id", nullable = false)
    private String parentDocument;

    @Id
    @Column(name = "child_internal_id", nullable = false)
    private String childDocument;

    /**
     * Defaults to the wall-clock milliseconds at construction, including through the no-argument
     * constructor JPA uses, after which a loaded row's stored value replaces it.
     */
    @Column(name = "time_received", nullable = false)
    private long timeReceived = System.currentTimeMillis();

    public RelationshipEntity() {}

    public RelationshipEntity(String parentDocument, String childDocument) {
        this.parentDocument = parentDocument;
        this.childDocument = childDocument;
    }

    public String getParentDocument() {
        return parentDocument;
    }

    public void setParentDocument(String parentDocument) {
        this.parentDocument = parentDocument;
    }

    public String getChildDocument() {
        return childDocument;
    }

    public void setChildDocument(String childDocument) {
        this.childDocument = childDocument;
    }

    public long getTimeReceived() { return timeReceived; }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }
}
