/*
 * Maps one key/value property of a tracked document to a row of toro_tracker_document_property,
 * linked to its document through internal_id. The unique constraint on internal_id and
 * property_key allows each key at most once per document. Saving a second value under an existing
 * key therefore has to update that row rather than insert a new one.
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
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "toro_tracker_document_property",
        uniqueConstraints = @UniqueConstraint(columnNames = {"internal_id", "property_key"}))
public class PropertyEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Column(name = "document_property_id", nullable = false)
    private Long uid;

    // Lazy, so loading a property does not load its document; only REFRESH cascades to the
    // document.
    @ManyToOne(fetch = FetchType.LAZY, cascade = {CascadeType.REFRESH})
    @JoinColumn(name = "internal_id", nullable = false)
    private DocumentEntity document;

    @Column(name = "property_key", nullable = false)
    private String key;

    @Column(name = "property_value", length = 1024)
    private String value;

    // A primitive long, so a property whose time was never set is stored as 0, not null.
    @Column(name = "time_received", nullable = false)
    private long timeReceived;

    public void setDocument(DocumentEntity document) {
        this.document = document;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setTimeReceived(long timeReceived) {
        this.timeReceived = timeReceived;
    }
}
