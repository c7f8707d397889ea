/*
 * One province entry from the province response, holding its code, name, parent code and leaf flag
 * as strings; toString prints every field.
 */
package com.lansavex.bramelin.mobile.addsection.DebitChange;

public class Province {
    public String code;

    public String name;

    public String parent_code;

    public String is_leaf;

    public String optimistic;

    @Override
    public String toString() {
        return "Province{" +
                "code='" + code + '\'' +
                ", name='" + name + '\'' +
                ", parent_code='" + parent_code + '\'' +
                ", is_leaf='" + is_leaf + '\'' +
                ", optimistic='" + optimistic + '\'' +
                '}';
    }
}
