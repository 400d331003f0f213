package kd.bos.orm;

/**
 * Stand-in of the platform: hands out record ids from the store's id sequence.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextSequence("id");
        }
        return ids;
    }

    public long genLongId(String entityName) {
        return MemoryStore.nextSequence("id");
    }
}
