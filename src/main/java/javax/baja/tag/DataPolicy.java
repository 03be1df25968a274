package javax.baja.tag;

/**
 * DataPolicy is how the data of a tagged entity is kept, as its tag
 * dictionary or the entity itself says.
 */
public interface DataPolicy
{
}
