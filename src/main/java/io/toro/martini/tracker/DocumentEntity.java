/*
 * Maps one row of toro_tracker_document, keyed by a caller-assigned internal id, to a tracked
 * document with its type, parties, user and receipt time. States, logs and properties are owned by
 * their own entities through a "document" field, so this class only reads those sets; removing the
 * document entity through the session also removes them. The two relationship sets are read-only
 * views of relationship rows, joined on the child or parent id column with no database foreign
 * key.
 */
package io.toro.martini.tracker;

import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "toro_tracker_document")
public class DocumentEntity {

    /**
     * The key has no generator, so internalId must be set, for example by the one-argument
     * constructor, before the entity is persisted.
     */
    @Id
    @Column(name = "internal_id", nullable = false)
    private String internalId;

    @Column(name = "external_id")
    private String externalId;

    /**
     * Only REFRESH cascades, so persisting or removing a document never creates or deletes its
     * TypeEntity; the type row must already exist for the non-null type_id.
     */
    @ManyToOne(cascade = {CascadeType.REFRESH})
    @JoinColumn(name = "type_id", nullable = false)
    private TypeEntity type;

    @Column(name = "sender_id")
    private String senderId;

    @Column(name = "receiver_id")
    private String receiverId;

    @Column(name = "username")
    private String username;

    /**
     * A primitive long, so an unset time is stored as 0 rather than null.
     */
    @Column(name = "time_received", nullable = false)
    private long timestamp;

    /**
     * mappedBy makes StateEntity the owner of the foreign key: adding to this set alone writes
     * nothing, and REMOVE reaches the states only on an entity remove, not on a bulk delete query.
     */
    @OneToMany(mappedBy = "document", cascade = {CascadeType.REMOVE})
    private Set<StateEntity> states;

    @OneToMany(mappedBy = "document", cascade = {CascadeType.REMOVE})
    private Set<LogEntity> logs;

    @OneToMany(mappedBy = "document", cascade = {CascadeType.REMOVE})
    private Set<PropertyEntity> properties;

    // Links are written by RelationshipEntity alone, and outlive the documents that they name
    @OneToMany
    @JoinColumn(name = "child_internal_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Set<RelationshipEntity> parentDocuments;

    /**
     * Relationship rows whose parent_internal_id equals this document's id, so each one names a
     * child; insertable and updatable false keep writes to this set from touching the table.
     */
    @OneToMany
    @JoinColumn(name = "parent_internal_id", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    private Set<RelationshipEntity> childDocuments;

    /**
     * JPA needs a no-argument constructor to build entities it loads.
     */
    public DocumentEntity() {}

    public DocumentEntity(String internalId) {
        this.internalId = internalId;
    }

    public String getInternalId() {
        return internalId;
    }

    public void setInternalId(String internalId) {
        this.internalId = internalId;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public TypeEntity getType() {
        return type;
    }

    public void setType(TypeEntity type) {
        this.type = type;
    }

    public String getSenderId() {
        return senderId;
    }

    public void setSenderId(String senderId) {
        this.senderId = senderId;
    }

    public String getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(String receiverId) {
        this.receiverId = receiverId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Set<StateEntity> getStates() {
        return states;
    }

    public void setStates(Set<StateEntity> states) {
        this.states = states;
    }

    public Set<LogEntity> getLogs() {
        return logs;
    }

    public void setLogs(Set<LogEntity> logs) {
        this.logs = logs;
    }

    public Set<PropertyEntity> getProperties() {
        return properties;
    }

    public void setProperties(Set<PropertyEntity> properties) {
        this.properties = properties;
    }

    public Set<RelationshipEntity> getParentDocuments() {
        return parentDocuments;
    }

    public void setParentDocuments(Set<RelationshipEntity> parentDocuments) {
        this.parentDocuments = parentDocuments;
    }

    public Set<RelationshipEntity> getChildDocuments() {
        return childDocuments;
    }

    public void setChildDocuments(Set<RelationshipEntity> childDocuments) {
        this.childDocuments = childDocuments;
    }
}
