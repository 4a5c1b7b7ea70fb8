package com.pelbevel.entity;

/**
 * An order for the sensor: its hex string and the collection type it asks for.
 */
public class SenSorOrder {
    private final String collectionType;
    private final String order;

    public SenSorOrder(String collectionType, String order) {
        this.collectionType = collectionType;
        this.order = order;
    }

    public String getCollectionType() {
        return collectionType;
    }

    public String getOrder() {
        return order;
    }
}
