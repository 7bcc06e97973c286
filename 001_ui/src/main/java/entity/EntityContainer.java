package entity;

import java.util.LinkedList;
import java.util.List;

/**
 * The container class for entity objects.
 * This class also carries the metadata of the objects in the container.
 * The entity objects are typically and should be List of ExecutionEntity objects, a single ExecutionEntity, a StdMessage or a Map/Set
 */
public class EntityContainer {
    private String sessionId; // metadata

    private List<Object> entities; // each element is ExecutionEntity object or some other Object

    private long timestamp; // metadata

    /**
     * The entity list starts empty. The session ID and timestamp have no setters, so they stay
     * fixed after construction.
     */
    public EntityContainer(String sessionId, long timestamp) {
        this.sessionId = sessionId;
        this.entities = new LinkedList<>();
        this.timestamp = timestamp;
    }

    public void addEntity(Object entity) {
        this.entities.add(entity);
    }

    /**
     * Returns the internal list itself, so changes made by callers alter this container.
     */
    public List<Object> getEntities() {
        return entities;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }
}
