package tallaro.user;

/** Datastructure holding the program information of a job. */
public class JobMetaData
{
    /** Indicates wether the application is migratable. */
    public boolean migratable;

    /** Name of the application class to be started. */
    public String mainClass;

    /** Serialized application arguments. */
    public byte[] serializedArgs;

    /** Construct a new instance. */
    public JobMetaData(boolean migratable, String mainClass, byte[] serializedArgs)
    {
        // The argument array is stored as given, so later changes to it by the caller are visible
        // here.
        this.migratable = migratable;
        this.mainClass = mainClass;
        this.serializedArgs = serializedArgs;
    }
}
