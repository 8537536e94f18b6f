/*
 * Converts a byte array attribute to and from a gzip-compressed BLOB column for Hibernate.
 * nullSafeSet compresses the bytes in memory before binding them, and nullSafeGet inflates the
 * column's bytes into a fresh array. Null passes through both ways as SQL NULL. Byte arrays are
 * mutable, so equality, hashing and the copy methods work on contents and clone them, which keeps
 * Hibernate's snapshots and cache entries from sharing one array with the entity.
 */
package io.toro.martini.tracker;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.hibernate.HibernateException;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Stores a {@code byte[]} gzip-compressed in its column and reads it back decompressed.
 */
public class GZipType implements UserType {

    @Override
    public int[] sqlTypes() {
        return new int[] {Types.BLOB};
    }

    @Override
    public Class<byte[]> returnedClass() {
        return byte[].class;
    }

    @Override
    public boolean equals(Object x, Object y) {
        // Compares contents rather than references, so an array replaced by an equal copy does not
        // count as a change; two nulls also compare equal.
        return Arrays.equals((byte[]) x, (byte[]) y);
    }

    @Override
    public int hashCode(Object x) {
        return Arrays.hashCode((byte[]) x);
    }

    @Override
    public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
            throws SQLException {
        // Only the first name is read because sqlTypes declares a single column.
        final byte[] compressed = rs.getBytes(names[0]);
        if (compressed == null) {
            return null;
        }
        // The whole decompressed content is held in memory; bytes that are not valid gzip data
        // raise an IOException here, rethrown as a HibernateException naming the column.
        try (InputStream inputStream = new GZIPInputStream(new ByteArrayInputStream(compressed))) {
            return ByteStreams.toByteArray(inputStream);
        } catch (IOException ioException) {
            throw new HibernateException("Unable to decompress column '" + names[0] + "'", ioException);
        }
    }

    @Override
    public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
            throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BLOB);
            return;
        }
        final ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer, which is why the compressed bytes
        // are taken only after the try block ends.
        try (OutputStream outputStream = new GZIPOutputStream(compressed)) {
            outputStream.write((byte[]) value);
        } catch (IOException ioException) {
            throw new HibernateException("Unable to compress content", ioException);
        }
        st.setBytes(index, compressed.toByteArray());
    }

    @Override
    public Object deepCopy(Object value) {
        // Cloning keeps the entity and Hibernate's snapshot on separate arrays, so in-place edits
        // to the entity's array are still seen as changes.
        return value == null ? null : ((byte[]) value).clone();
    }

    @Override
    public boolean isMutable() {
        return true;
    }

    @Override
    public Serializable disassemble(Object value) {
        return (Serializable) deepCopy(value);
    }

    @Override
    public Object assemble(Serializable cached, Object owner) {
        return deepCopy(cached);
    }

    @Override
    public Object replace(Object original, Object target, Object owner) {
        // On merge a clone of the detached value is returned instead of writing into target.
        return deepCopy(original);
    }
}
