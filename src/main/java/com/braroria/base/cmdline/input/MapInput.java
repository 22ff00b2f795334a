package com.braroria.base.cmdline.input;

import java.util.HashMap;
import java.util.Map;

/**
 * Simple implementation of the IUserInput interface on top of a Map<String, String>.  Gets the prompt
 * passed to the method call and simply looks up the map with the prompt.
 *
 */
public class MapInput implements IUserInput {


   private Map<String, String> mMap;

    /**
     * Initializes the object holding an object reference without copying the data.  This allows
     * programmatic references to modify the map and have those modifications seen by the client
     *
     * @param input
     */
    public MapInput(Map<String, String> input) {
        mMap = input;
    }

    /**
     * Constructor that creates an empty map.
     */
    public MapInput() {
        mMap = new HashMap<String, String>();
    }

    /**
     * Returns the existing internal map.
     */
    public Map<String, String> map() {
        return mMap;
    }

    @Override
    public String getUserInput(String prompt) {
        // The lookup uses the exact prompt text, so map keys must match the prompt strings that
        // callers pass. A missing key yields null.
        return mMap.get(prompt);
    }

    @Override
    public char[] getUserInputSecure(String prompt) {
        String input = mMap.get(prompt);

        // Each call returns a new array, so clearing it leaves the stored string intact. A missing
        // key yields null.
        return input != null ? input.toCharArray() : null;
    }
}
