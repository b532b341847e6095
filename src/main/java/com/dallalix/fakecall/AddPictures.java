package com.dallalix.fakecall;

/**
 * A single picture list item. Type 8 keeps it apart from albums (9).
 */
class AddPictures implements MsgType {

    private String ListPic;

    AddPictures(String listPic) {
        ListPic = listPic;
    }

    public String getPictures() {
        return ListPic;
    }

    @Override
    public int getListItemType() {
        return 8;
    }
}
