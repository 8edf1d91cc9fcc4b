package kd.fi.fa.api.bean;

/**
 * An inventory scheme: its id and name.
 */
public class Scheme {
    private Long id;
    private String name;

    public Scheme(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
