/*
 * Converts between the stored PropertyEntity and the Document.Property value by copying only the
 * key and value each way; as a Guava Converter, convert() returns null for a null input without
 * calling these methods.
 */
package io.toro.martini.tracker;

import com.google.common.base.Converter;

final class PropertyConverter extends Converter<PropertyEntity, Document.Property> {

    @Override
    protected Document.Property doForward(PropertyEntity propertyEntity) {
        return Document.Property.create(
                propertyEntity.getKey(),
                propertyEntity.getValue()
        );
    }

    @Override
    protected PropertyEntity doBackward(Document.Property property) {
        PropertyEntity entity = new PropertyEntity();
        entity.setKey(property.key());
        entity.setValue(property.value());
        return entity;
    }
}
