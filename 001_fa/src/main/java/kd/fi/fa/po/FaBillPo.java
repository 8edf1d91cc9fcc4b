package kd.fi.fa.po;

import java.io.Serializable;

/**
 * Base of the bill value objects: the bill id.
 */
public class FaBillPo implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
