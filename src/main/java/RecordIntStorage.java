import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** RecordIntStorage 用来把 int 数读入或写出到 RecordStore.
 */
public final class RecordIntStorage {
    
    /** The currently read/stored value.
     */
    public int value = 0;
    
    /** The name of the record storage.
     */
    private String storeName = null;
    
    /** Constructor.
     */
    public RecordIntStorage() {
    }
    
    /** Set the name of the record storage and
     *  read the value currently stored in the record storage.
     *  @param name New record storage name.
     */
    public final void setStoreName(final String name) {
        if (name == null) {
            return;
        }
        // Keeps the earlier name when null is passed, so later writes go to the store that was
        // last set.
        this.storeName = name;
        // A missing, empty or unreadable store reads as 0; negative stored values are clamped to 0
        // below.
        this.value = readStoredValue(name);
        if (value < 0) {
            value = 0;
        }
    }
    
    /** Read the value from the record storage.
     *  @param name Record storage name.
     *  @return Value read from the record storage.
     */
    public final int readStoredValue(final String name) {
        // Stays 0 when the store has no records or any open or read step throws.
        int val = 0;
        try {
            /** Open the record store file (creates it if necessary).
             */
            RecordStore store = RecordStore.openRecordStore(name, true);

            /** Read from the store if it exists.
             */
            if (store.getNumRecords() > 0) {

                /** Read the stored bytes.
                 */
                byte[] recvBytes = store.getRecord(1);

                /** Recreate values from the bytes.
                 */
                ByteArrayInputStream bytes =
                        new ByteArrayInputStream(recvBytes);
                // Record 1 holds exactly one big-endian int written by writeStoredValue, so it is
                // 4 bytes long.
                DataInputStream in = new DataInputStream(bytes);

                val = in.readInt();

                in.close();
                bytes.close();
            }
            /** Close the record store file.
             */
            if (store != null) {
                // Not reached when getRecord or readInt throws, so the store is left open on that
                // path.
                store.closeRecordStore();
            }
        } catch (RecordStoreNotOpenException e) {
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        return val;
    }
    
    /** Write the value into the record storage.
     *  @param val Value to be stored into the record storage.
     */
    public final void writeStoredValue(final int val) {
        // Nothing is written until setStoreName has been given a non-null name.
        if (storeName == null) {
            return;
        }
        /** Generate an array of bytes containing the values.
         */
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        RecordStore store = null;

        try {
            // Writes 4 bytes, most significant first, matching the readInt in readStoredValue.
            out.writeInt(val);
            out.flush();

            byte[] recvBytes = bytes.toByteArray();

            /** Open the record store file (creates it if necessary).
             */
            store = RecordStore.openRecordStore(storeName, true);

            /** If a record already exists, open it and set it with the
             *  new values. Otherwise append a new record.
             */
            if (store.getNumRecords() > 0) {
                // Record 1 is overwritten in place, so the store never holds more than one record
                // from this class.
                store.setRecord(1, recvBytes, 0, recvBytes.length);
            } else {
                // The first addRecord on an empty store receives ID 1, which the read path relies
                // on.
                store.addRecord(recvBytes, 0, recvBytes.length);
            }
            bytes.close();
            out.close();
        } catch (RecordStoreNotOpenException e) {
        } catch (InvalidRecordIDException e) {
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        } finally {
            /** Close the record store file, also when a write failed.
             */
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
    }
}
