// Stand-in for PadMig (no registry serves it): told of executions arriving at a migration service.
package padmig.iop;

public interface MigrationListener {
    void migratableObjectArrived(MigrationEvent event);

    void migratableObjectContinuationFailed(MigrationEvent event);
}
