package com.dallalix.fakecall;

/**
 * A single picture list item. Type_Gpics keeps it apart from albums (Type_Galbums).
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
        return Type_Gpics;
    }
}
