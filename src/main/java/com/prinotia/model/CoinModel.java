/*
 * Model that adds a display name to the id inherited from BaseModel.
 */
package com.prinotia.model;

public class CoinModel extends BaseModel{
    public String name;
}
