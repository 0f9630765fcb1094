package com.draritix.utils;

import java.util.Collection;
import java.util.Iterator;

/**
 * Block of reusable very simple functions that are not provided in JDK.
 */
public class CollectionUtils
{
    
    
    // --------------------------------------------------------------------------------------------------------------
    // Public Static methods
    //
    
    
    /**
     * Joins a collection of items into a string, using the specificed delimeter.
     * 
     * @param s the collection to join together
     * @param delimiter the string used to separate the collection items.
     */
    public static String join(Collection<?> s, String delimiter) {
        // A delimiter is added only once the builder is non-empty, so leading empty items vanish:
        // ["", "a"] with "," gives "a", not ",a". A null item throws.
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        
        while (iter.hasNext()) {
            String text = iter.next().toString();
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(text);
        }
        
        return builder.toString();
    }
    
    /**
     * Joins an array of items into a string, using the specificed delimeter.
     * 
     * @param s the array to join together
     * @param delimiter the string used to separate the array items.
     */
    public static <T> String join(T[] s, String delimiter) {
        // Same rule as the collection version; an empty array gives "".
        StringBuilder builder = new StringBuilder();
        
        for (T text : s) {
            String str = text.toString();
            if (builder.length() > 0) {
                builder.append(delimiter);
            }
            builder.append(str);
        }
        
        return builder.toString();
    }
    

    
}
