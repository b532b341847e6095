package com.dallalix.fakecall;

/**
 * A single album list item. getListItemType returns Type_Galbums, which keeps it apart from AddPictures (Type_Gpics).
 */
class AddAlbums implements MsgType {

    private String AlbumName;
    private String FirstPic;
    private String AlbumSize;

    AddAlbums(String albumName, String firstPic, String albumSize) {
        AlbumName = albumName;
        FirstPic = firstPic;
        AlbumSize = albumSize;
    }

    public String getAlbumName() {
        return AlbumName;
    }

    public String getFirstPic() {
        return FirstPic;
    }

    public String getAlbumSize() {
        return AlbumSize;
    }

    @Override
    public int getListItemType() {
        return Type_Galbums;
    }
}
