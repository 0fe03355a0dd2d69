// Stand-in for PadMig (no registry serves it): migration service that continues an arrived object by running it again.
package padmig.iop;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import padmig.lib.StackFrame;

public class DefaultServiceImpl implements Service {

    /** Continues an arrived execution: runs the migrated object if it is Runnable. */
    public static class AsyncContinuation extends Thread {
        private final DefaultServiceImpl service;
        private final StackFrame frame;

        public AsyncContinuation(DefaultServiceImpl service, StackFrame frame) {
            this.service = service;
            this.frame = frame;
        }

        public void run() {
            try {
                if (!(frame.getObject() instanceof Runnable))
                    throw new IllegalArgumentException("migrated object is not Runnable: " + frame.getObject());
                ((Runnable) frame.getObject()).run();
            } catch (Throwable t) {
                MigrationEvent event = new MigrationEvent(frame.getObject(), t);
                for (MigrationListener l : service.listeners) l.migratableObjectContinuationFailed(event);
            }
        }
    }

    private final List<MigrationListener> listeners = new CopyOnWriteArrayList<MigrationListener>();

    public void addMigrationListener(MigrationListener listener) {
        listeners.add(listener);
    }

    public void removeMigrationListener(MigrationListener listener) {
        listeners.remove(listener);
    }

    protected void deliverMigratableObjectArrivedEvent(StackFrame frame) {
        MigrationEvent event = new MigrationEvent(frame.getObject(), null);
        for (MigrationListener l : listeners) l.migratableObjectArrived(event);
    }

    public void continueAsyncExecution(StackFrame frame) {
        deliverMigratableObjectArrivedEvent(frame);
        new AsyncContinuation(this, frame).start();
    }
}
