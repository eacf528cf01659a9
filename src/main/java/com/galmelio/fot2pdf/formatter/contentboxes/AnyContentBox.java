package com.galmelio.fot2pdf.formatter.contentboxes;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Base class for any type of content box. All content boxes have in common:<br>
 * <li>a relative position.
 * <li>spaces before and in between
 * <li>characters before and in between
    */
public abstract class AnyContentBox {

    private double relPos_X = 0; // relative horizontal position
    private double relPos_Y = 0; // relative vertical position
    private int spacesbefore; // # of spaces before
    private int spacesinbetween; // # of spaces in between
    private int charactersbefore; // # of characters before
    private int charactersinbetween; // # of characters in between
    /**
     * A HashSet, so adding the same resource object twice keeps one entry; it is public, so
     * callers may change it directly.
     */
    public HashSet resourcesset = new HashSet(); // collection of resource objects in this contentbox

    /**
     * Offsets accumulate, so repeated calls shift the box further rather than setting an absolute
     * position.
     */
    public void moveby(double off_x, double off_y) {
        relPos_X += off_x;
        relPos_Y += off_y;
    }

    public double getRelativePositionX() {
        return relPos_X;
    }

    public double getRelativePositionY() {
        return relPos_Y;
    }

    /**
     * Set the spaces before.
     * @param sp spaces before
     */
    public void setSpacesBefore(int sp) {
        spacesbefore = sp;
    }

    /**
     * Set the spaces in between.
     * @param sp spaces in between
     */
    public void setSpacesInbetween(int sp) {
        spacesinbetween = sp;
    }

    /**
     * Set the spaces before and in between at once.
     * @param a spaces before
     * @param b spaces in between
     */
    public void setSpaces(int a, int b) {
        // Both counts are replaced together; neither value is checked, so negatives are stored as
        // given.
        spacesbefore = a;
        spacesinbetween = b;
    }

    public int getSpacesBefore() {
        return spacesbefore;
    }

    public int getSpacesInbetween() {
        return spacesinbetween;
    }

    /**
     * Set the characters before.
     * @param sp characters before
     */
    public void setCharactersBefore(int sp) {
        charactersbefore = sp;
    }

    /**
     * Set the characters in between.
     * @param sp characters in between
     */
    public void setCharactersInbetween(int sp) {
        charactersinbetween = sp;
    }

    /**
     * Set the characters before and in between at once.
     * @param a characters before
     * @param b characters in between
     */
    public void setCharacters(int a, int b) {
        // Like setSpaces, overwrites both counts without checking the range.
        charactersbefore = a;
        charactersinbetween = b;
    }

    public int getCharactersBefore() {
        return charactersbefore;
    }

    public int getCharactersInbetween() {
        return charactersinbetween;
    }

    /**
     * Add a resource (object) to the collection in this content box.
     * @param o the resource
     */
    public void addResource(Object o) {
        resourcesset.add(o);
    }

    /**
     * Goes through a HashSet containing resource objects to add to this content box.
     * @param addres the resources to add
     */
    public void addResources(HashSet addres) {
        // Entries are copied one by one into this box's own set; later changes to addres do not
        // affect it, and a null addres throws.
        Iterator i = addres.iterator();
        while (i.hasNext()) {
            resourcesset.add(i.next());
        }
    }
}
