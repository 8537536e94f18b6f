/*
 * Maps a tracked document between its persistence entity and the Document value. It hands types,
 * states, properties and logs to the four injected converters and flattens relationship entities
 * into plain id sets. doForward builds the Document and takes its state name from the newest
 * state. doBackward rebuilds the entity and recreates the relationship entities from this
 * document's internal id. Both directions pass every collection through convertSet, so element
 * order follows the source collection's iteration order.
 */
package io.toro.martini.tracker;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Converter;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

final class DocumentConverter extends Converter<DocumentEntity, Document> {

    /**
     * doBackward uses the reverse() view of each element converter, so each converter must work in
     * both directions.
     */
    private final Converter<TypeEntity, Document.Type> typeConverter;
    private final Converter<StateEntity, Document.State> stateConverter;
    private final Converter<PropertyEntity, Document.Property> propertyConverter;
    private final Converter<LogEntity, Document.Log> logConverter;

    DocumentConverter(Converter<TypeEntity, Document.Type> typeConverter, Converter<StateEntity, Document.State> stateConverter, Converter<PropertyEntity, Document.Property> propertyConverter, Converter<LogEntity, Document.Log> logConverter) {
        this.typeConverter = typeConverter;
        this.stateConverter = stateConverter;
        this.propertyConverter = propertyConverter;
        this.logConverter = logConverter;
    }

    @Override
    protected Document doForward(DocumentEntity documentEntity) {

        // Guava Converters implement Function, so they can be passed directly as convertSet's
        // mapping function.
        Set<Document.State> states = convertSet(documentEntity.getStates(), stateConverter);
        Set<Document.Property> properties = convertSet(documentEntity.getProperties(), propertyConverter);
        Set<Document.Log> logs = convertSet(documentEntity.getLogs(), logConverter);

        // Only the id on the far side of each relationship is kept; this document's own id is
        // implied by ownership.
        Set<String> childIds = convertSet(documentEntity.getChildDocuments(), RelationshipEntity::getChildDocument);
        Set<String> parentIds = convertSet(documentEntity.getParentDocuments(), RelationshipEntity::getParentDocument);

        // For example, states received at 100 and 250 make the one at 250 current, while an empty
        // set yields an empty Optional.
        Optional<Document.State> currentState = states.stream().max(Comparator.comparingLong(Document.State::timeReceived));

        // The latest state names the document; documents without any state report "Unset".
        String stateName = "Unset";
        if (currentState.isPresent())
            stateName = currentState.get().name();

        return Document.builder()
                .internalId(documentEntity.getInternalId())
                .externalId(documentEntity.getExternalId())
                .type(typeConverter.convert(documentEntity.getType()))
                .stateName(stateName)
                .senderId(documentEntity.getSenderId())
                .receiverId(documentEntity.getReceiverId())
                .username(documentEntity.getUsername())
                .timestamp(documentEntity.getTimestamp())
                .states(states)
                .properties(properties)
                .logs(logs)
                .parentIds(parentIds)
                .childIds(childIds)
                .build();
    }

    @Override
    protected DocumentEntity doBackward(Document document) {

        Set<StateEntity> states = convertSet(document.states(), stateConverter.reverse());
        Set<PropertyEntity> properties = convertSet(document.properties(), propertyConverter.reverse());
        Set<LogEntity> logs = convertSet(document.logs(), logConverter.reverse());

        // This document's id is the first constructor argument (parent) for child links and the
        // second (child) for parent links, mirroring the getters that doForward reads.
        Set<RelationshipEntity> childDocuments = convertSet(document.childIds(), id -> new RelationshipEntity(document.internalId(), id));
        Set<RelationshipEntity> parentDocuments = convertSet(document.parentIds(), id -> new RelationshipEntity(id, document.internalId()));

        DocumentEntity entity = new DocumentEntity();

        entity.setInternalId(document.internalId());
        entity.setExternalId(document.externalId());
        entity.setType(typeConverter.reverse().convert(document.type()));
        entity.setSenderId(document.senderId());
        entity.setReceiverId(document.receiverId());
        entity.setUsername(document.username());
        entity.setTimestamp(document.timestamp());
        entity.setStates(states);
        entity.setProperties(properties);
        entity.setLogs(logs);
        entity.setParentDocuments(parentDocuments);
        entity.setChildDocuments(childDocuments);

        return entity;
    }

    /**
     * Convert set via {@code converter}, order maintained in a LinkedHashSet.
     */
    @VisibleForTesting
    public <T, R> Set<R> convertSet(Collection<T> original, Function<T, R> converter) {
        return original.stream()
                .map(converter)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
