/*
 * Persists one named, timestamped state of a tracked document, together with its recorded content
 * size. It is linked to its owning DocumentEntity and optionally to a StateContentEntity that
 * holds the payload. Because the size is kept here, it can be read without loading the content
 * row, and StateConverter takes the size from this entity.
 */
package io.toro.martini.tracker;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "toro_tracker_document_state")
public class StateEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "document_state_id", nullable = false)
    private Long uid;

    @Column(name = "state_name", length = 50, nullable = false)
    private String name;

    /**
     * Loaded lazily, and only refresh cascades, so saving or deleting a state never saves or
     * deletes its document.
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.REFRESH})
    @JoinColumn(name = "internal_id", nullable = false)
    private DocumentEntity document;

    @Column(name = "time_received", nullable = false)
    private long timeReceived;

    @Column(name = "document_size", nullable = false)
    private long contentSize;

    /**
     * The content side owns the foreign key. Merge and remove cascade to it, so deleting a state
     * deletes its content, but persist does not, so new content must be persisted separately.
     */
    @OneToOne(mappedBy = "documentState", cascade = {CascadeType.MERGE, CascadeType.REMOVE})
    private StateContentEntity content;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public DocumentEntity getDocument() {
        return document;
    }

    public void setDocument(DocumentEntity document) {
        this.document = document;
    }

    public long getTimeReceived() {
        return timeReceived;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }

    public StateContentEntity getContent() {
        return content;
    }

    public void setContent(StateContentEntity content) {
        this.content = content;
    }
}
