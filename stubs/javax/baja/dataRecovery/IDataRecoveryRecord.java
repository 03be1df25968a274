// Stand-in for the data recovery module's journal record.
package javax.baja.dataRecovery;

/**
 * IDataRecoveryRecord is one journaled record.
 */
public interface IDataRecoveryRecord
{
  /** The bytes the source journaled. */
  public byte[] getData();
}
