/*
 * Maps TypeEntity to Document.Type and back by copying only the id and name.
 */
package io.toro.martini.tracker;

import com.google.common.base.Converter;

final class TypeConverter extends Converter<TypeEntity, Document.Type> {

    @Override
    protected Document.Type doForward(TypeEntity typeEntity) {
        return Document.Type.create(typeEntity.id(), typeEntity.name());
    }

    @Override
    protected TypeEntity doBackward(Document.Type type) {
        return new TypeEntity(type.id(), type.name());
    }
}
