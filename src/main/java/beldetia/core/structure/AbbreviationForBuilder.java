package beldetia.core.structure;

/**
 * An abbreviated group that a builder creates.
 *
 * @param <T> type of the attachment point keys
 */
public interface AbbreviationForBuilder<T> {

    /**
     * Returns the number of attachment points of the group.
     * @return the attachment point count
     */
    int getAttachmentPointCount();
}
