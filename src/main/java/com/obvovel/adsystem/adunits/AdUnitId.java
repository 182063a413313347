/*
 * An immutable pair of two strings; only the category has a getter here.
 */
package com.obvovel.adsystem.adunits;

/**
 * A provider's ad unit and the game's category for it.
 */
public class AdUnitId
{
    private final String id;
    private final String category;

    public AdUnitId(String id, String category)
    {
        this.id = id;
        this.category = category;
    }

    public String GetCategory()
    {
        return category;
    }
}
