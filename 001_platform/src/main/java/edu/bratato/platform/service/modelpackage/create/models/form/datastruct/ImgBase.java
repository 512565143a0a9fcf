/*
 * Mutable holder pairing a LibraryDO with a list of FileDO pictures, exposed through plain getters
 * and setters.
 */
package edu.bratato.platform.service.modelpackage.create.models.form.datastruct;

import edu.bratato.platform.domain.modeler.FileDO;
import edu.bratato.platform.domain.modeler.LibraryDO;

import java.util.LinkedList;
import java.util.List;

public class ImgBase {
    LibraryDO imgLibrary;
    /**
     * Starts empty, so adds through getPictures work before any setter call; setPictures replaces
     * the list reference.
     */
    List<FileDO> pictures = new LinkedList<>();

    public LibraryDO getImgLibrary() {
        return imgLibrary;
    }

    public void setImgLibrary(LibraryDO imgLibrary) {
        this.imgLibrary = imgLibrary;
    }

    public List<FileDO> getPictures() {
        return pictures;
    }

    public void setPictures(List<FileDO> pictures) {
        this.pictures = pictures;
    }
}
