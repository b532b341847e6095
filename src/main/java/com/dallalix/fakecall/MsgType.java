/*
 * Type codes for list items, plus a getter implementers use to report theirs.
 */
package com.dallalix.fakecall;

public interface MsgType {
    int Type_Send = 11;
    int Type_Gpics = 8;
    int Type_Galbums = 9;
    int getListItemType();
}
