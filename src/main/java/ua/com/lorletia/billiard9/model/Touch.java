/*
 * One contact's pair of ObjectData, with queries that ignore which side is A or B.
 */
package ua.com.lorletia.billiard9.model;

public class Touch {
    public ObjectData dataA;
    public ObjectData dataB;

    public boolean contains(ObjectType a, ObjectType b) {
        return dataA.type == a && dataB.type == b || dataB.type == a && dataA.type == b;
    }

    public boolean contains(ObjectType type) {
        return dataA.type == type || dataB.type == type;
    }

    public ObjectData getByType(ObjectType type) {
        // If both sides match, dataA is returned.
        return dataA.type == type ? dataA : dataB.type == type ? dataB : null;
    }

    public ObjectData getAnother(ObjectType type) {
        // Returns the other side; if both sides match, dataB.
        return dataA.type == type ? dataB : dataB.type == type ? dataA : null;
    }
}
