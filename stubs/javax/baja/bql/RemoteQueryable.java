package javax.baja.bql;

/**
 * Stands in for the query module's RemoteQueryable: an object that has
 * a whole query ord answered by the station it stands for.
 */
public interface RemoteQueryable
{
}
