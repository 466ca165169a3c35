/*
 * Serializable pair of an address and a name. The one-argument constructor fills only the address,
 * leaving the name null.
 */
package com.talsanex.unified.model;

import java.io.Serializable;

public class CCSAddressInfo implements Serializable {
    String address;
    String name;

    public String getAddress() { return address; }
    public String getName() { return name; }

    public CCSAddressInfo() { }

    public CCSAddressInfo(String address) {
        this.address = address;
    }

}
