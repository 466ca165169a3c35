/*
 * Read-only car record with ids, names and an image address; no constructor or setter fills the
 * fields, so values arrive only through deserialization or same-package code.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class Vehicle implements Serializable {
    /**
     * Also the id the car's Bluetooth beacon announces.
     */
    int id;
    /**
     * 0 when absent.
     */
    int number;
    String model;
    String makeAndModel;
    String imageUrl;

    public int getId() {
        return id;
    }

    public int getNumber() {
        return number;
    }

    public String getModel() {
        return model;
    }

    public String getMakeAndModel() {
        return makeAndModel;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
