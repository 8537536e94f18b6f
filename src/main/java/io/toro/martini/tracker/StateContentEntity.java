/*
 * Holds the content payload of one document state in its own table, sharing that state's primary
 * key so that a state has at most one content row. The state supplies the key, and the file name
 * and search-index flag are stored alongside the payload.
 */
package io.toro.martini.tracker;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.MapsId;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "toro_tracker_doc_stcontent")
public class StateContentEntity {
    @Id
    @Column(name = "document_state_id", nullable = false, length = 10)
    private Long uid;

    @MapsId
    @OneToOne
    @JoinColumn(name = "document_state_id")
    private StateEntity documentState;

    @Column(name = "file_name")
    private String filename;

    /**
     * Stored as a large object through the custom GZipType Hibernate type instead of the default
     * binary mapping.
     */
    @Lob
    @Column(name = "content", nullable = false)
    @Type(type = "io.toro.martini.tracker.GZipType")
    private byte[] content;

    @Column(name = "search_index", nullable = false, length = 1)
    private boolean indexed;

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public StateEntity getDocumentState() {
        return documentState;
    }

    public void setDocumentState(StateEntity documentState) {
        this.documentState = documentState;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    public boolean isIndexed() {
        return indexed;
    }

    public void setIndexed(boolean indexed) {
        this.indexed = indexed;
    }
}
