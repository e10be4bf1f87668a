package d.a.a.a.c.util;

import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

/**
 * Runs tasks, checks and suppliers under the read or the write lock of one reentrant read-write
 * lock. The lock is always released, also when the task throws. Write-locked calls may nest.
 */
public class ReadWriteLockHelper {

    /**
     * A task that answers a boolean while the lock is held.
     */
    public interface BooleanCheck {
        boolean check();
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public void runWithReadLock(Runnable task) {
        lock.readLock().lock();
        try {
            task.run();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void runWithWriteLock(Runnable task) {
        lock.writeLock().lock();
        try {
            task.run();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean checkWithReadLock(BooleanCheck check) {
        lock.readLock().lock();
        try {
            return check.check();
        } finally {
            lock.readLock().unlock();
        }
    }

    public boolean checkWithWriteLock(BooleanCheck check) {
        lock.writeLock().lock();
        try {
            return check.check();
        } finally {
            lock.writeLock().unlock();
        }
    }

    public <T> T readValue(Supplier<T> supplier) {
        lock.readLock().lock();
        try {
            return supplier.get();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Same as readValue.
     */
    public <T> T readFromSupplier(Supplier<T> supplier) {
        return readValue(supplier);
    }

    public <T> T writeValue(Supplier<T> supplier) {
        lock.writeLock().lock();
        try {
            return supplier.get();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * Same as writeValue.
     */
    public <T> T writeFromSupplier(Supplier<T> supplier) {
        return writeValue(supplier);
    }

    /**
     * Takes the write lock; the caller must release it with unlockWrite, usually in a finally.
     */
    public void lockWrite() {
        lock.writeLock().lock();
    }

    public void unlockWrite() {
        lock.writeLock().unlock();
    }
}
