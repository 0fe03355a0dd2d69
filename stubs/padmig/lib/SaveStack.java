// Stand-in for PadMig (no registry serves it): thrown by a migratable method to leave it for migration.
package padmig.lib;

public class SaveStack extends Exception {
    private static final long serialVersionUID = 1L;
}
