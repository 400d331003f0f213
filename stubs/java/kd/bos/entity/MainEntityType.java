package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the platform: the type of a main record, with the table it is stored in (several
 * forms may share one), its caption and its required fields.
 */
public class MainEntityType extends EntityType {

    private final String storage;
    private final String caption;
    private final List<String> required = new ArrayList<>();

    public MainEntityType(String name, String storage, String caption) {
        super(name);
        this.storage = storage;
        this.caption = caption;
    }

    public String getStorage() {
        return storage;
    }

    public String getCaption() {
        return caption;
    }

    public List<String> getRequired() {
        return required;
    }
}
