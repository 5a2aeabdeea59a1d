package org.dordetix.jbb.hq.entity;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Product category. Categories are equal by id alone, so a category built from its id matches the
 * generated one in sets and advertisements.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class Category implements Serializable {

    private static final long serialVersionUID = 3146372915271042193L;

    private int id;

    private String name;

    private Category() {
        // JAXB
    }

    public Category(int id) {
        this(id, null);
    }

    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class must match, so a subclass never equals a Category. The name is ignored.
        return o != null && o.getClass() == getClass() && id == ((Category) o).id;
    }

    @Override
    public int hashCode() {
        // Uses only the id, in line with equals.
        return id;
    }

    @Override
    public String toString() {
        return "Category{id=" + id + ", name=" + name + "}";
    }
}
