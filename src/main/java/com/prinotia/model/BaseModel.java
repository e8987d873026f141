/*
 * Serializable base that gives each model extending it a public string id.
 */
package com.prinotia.model;

import java.io.Serializable;

public class BaseModel implements Serializable {
    public String id;
}
