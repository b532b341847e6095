/*
 * Holds one contact for a list: its name, picture URI and database row id, all set once in the
 * constructor.
 */
package com.dallalix.fakecall;

class ContactsListData {

    private int rowid;
    private String ContactName;
    private String ContactPic;

    ContactsListData(String contactName, String contactPic,int ROWID) {
        ContactName = contactName;
        ContactPic = contactPic;
        rowid = ROWID;
    }

    public String getContactName() {
        return ContactName;
    }

    public String getContactPic() {
        return ContactPic;
    }

    public int getRowid(){
        return rowid;
    }
}
