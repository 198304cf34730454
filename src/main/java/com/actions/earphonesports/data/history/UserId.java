/*
 * Pairs a unique code string with a numeric id; toString labels the id as itemId.
 */
package com.actions.earphonesports.data.history;

public class UserId {

    public String uniqueCode;
    public Integer id;

    @Override
    public String toString() {
        return "UserId{" +
                "uniqueCode='" + uniqueCode + '\'' +
                ", itemId=" + id +
                '}';
    }
}
