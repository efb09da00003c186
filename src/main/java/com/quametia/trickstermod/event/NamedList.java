package com.quametia.trickstermod.event;

import java.util.ArrayList;

/**
 * Carries a list of values together with a name
 *
 */
public class NamedList {
    private String name;
    private ArrayList values;

    /**
     * Constructor
     *
     * @param name key to identify the values
     * @param value first value of the list
     */
    public NamedList(String name, String value) {
        this.name = name;
        this.values = new ArrayList();
        this.values.add(value);
    }

    /**
     * @return associated name
     */
    public String getName() {
        return name;
    }

    /**
     * @return values
     */
    public ArrayList getValues() {
        return values;
    }

}
