/*
 * Intrusive free-list pool: the pool object's nextFree heads a list of idle objects, and an object
 * in use points nextFree back at its pool.
 */
package mojo;

public class PooledObject extends EventDispatcher {
    public static PooledObject[] freePool;
    public PooledObject nextFree;

    /**
     * Pops the head or allocates a new object, then links it to its pool so release can return it.
     */
    public static PooledObject obtain(PooledObject pool, PooledObject param) {
        PooledObject head = pool.nextFree;
        if (head != null) {
            pool.nextFree = head.nextFree;
        } else {
            head = pool.allocate();
        }
        head.nextFree = pool;
        head.init(param);
        return head;
    }

    public void init(PooledObject param) {
    }

    public PooledObject createNew() {
        throw new IllegalStateException();
    }

    public PooledObject allocate() {
        return null;
    }

    public void render(DataReader data) {
    }

    /**
     * Objects with no link are left alone; otherwise listeners are dropped and the object becomes
     * its pool's new free-list head.
     */
    public void release() {
        if (this.nextFree == null) return;
        removeAllListeners();
        PooledObject p = this.nextFree;
        this.nextFree = p.nextFree;
        p.nextFree = this;
    }
}
