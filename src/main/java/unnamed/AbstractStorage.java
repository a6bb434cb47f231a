package unnamed;

/**
 * Converts entities to and from their persisted form and stores them.
 */
public abstract class AbstractStorage {

    public abstract Entity createEntity();

    public abstract Entity createDefaultEntity();

    /**
     * The caller chooses T; a different subclass fails with ClassCastException at the call site.
     */
    public abstract <T extends Entity> T fromDto(Dto resource);

    public abstract void store(Repository resource, Entity entity);

    public abstract Dto toDto(Entity entity);
}
