package belrerex.pojos;

/**
 * A pet breed, read through Gson.
 */
public class Breed {

    private Long id;
    private String name;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
