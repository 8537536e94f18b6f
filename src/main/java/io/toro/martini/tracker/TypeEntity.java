/*
 * Maps a document type to a row of toro_tracker_document_type, keyed by the caller-supplied
 * type_id rather than a generated value, with a required name. JPA uses the no-argument
 * constructor.
 */
package io.toro.martini.tracker;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "toro_tracker_document_type")
public class TypeEntity {

    @Id
    @Column(name = "type_id", nullable = false)
    private String id;

    @Column(name = "type_name", nullable = false)
    private String name;

    public TypeEntity() {}

    public TypeEntity(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String id() {
        return id;
    }

    public String name() {
        return name;
    }
}
